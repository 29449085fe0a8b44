/*
 * Builds an immutable account snapshot from a server JSON object; every field is read with an opt
 * getter, so a missing key gives its default instead of throwing.
 */
package app.model;

import org.json.JSONObject;

/// Снимок аккаунта сервиса: email, фото-баланс, статус биллинга
/// и остаток бесплатных фото на Android.
public final class Account
{
    public final String email;
    public final int balance;
    public final boolean billingEnabled;
    public final int lifetimePurchased;
    public final int lifetimeSpent;
    public final int totalGenerations;
    public final boolean emailVerified;
    public final int freePhotosRemaining;

    public Account(JSONObject o)
    {
        email = o.optString("email", "");
        emailVerified = o.optBoolean("email_verified", false);
        billingEnabled = o.optBoolean("billing_enabled", false);
        balance = o.optInt("balance", 0);
        lifetimePurchased = o.optInt("lifetime_purchased", 0);
        lifetimeSpent = o.optInt("lifetime_spent", 0);
        totalGenerations = o.optInt("total_generations", 0);
        // Unlike the other counters, a missing free-photo count defaults to 1 rather than 0.
        freePhotosRemaining = o.optInt("android_free_photos_remaining", 1);
    }
}
