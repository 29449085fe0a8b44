package app.model;

import org.json.JSONObject;

/// Ответ с временем жизни кода подтверждения и debug-кодом.
public final class VerificationCode
{
    public final int expiresIn;
    public final String debugCode;

    public VerificationCode(JSONObject o)
    {
        // Defaults to 600 when expires_in is missing; a missing debug_code becomes "".
        expiresIn = o.optInt("expires_in", 600);
        debugCode = o.optString("debug_code", "");
    }
}
