/*
 * Parses a payment reply. paid is true when free is set or status equals paid, and a missing
 * status counts as pending.
 */
package app.model;

import org.json.JSONObject;

public final class PaymentResponse
{
    public final String paymentUrl;
    public final boolean paid;

    public PaymentResponse(JSONObject o)
    {
        paymentUrl = o.optString("payment_url", "");
        String status = o.optString("status", "pending");
        paid = o.optBoolean("free", false) || "paid".equals(status);
    }
}
