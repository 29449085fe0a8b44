/*
 * Talks to the account backend over JSON and keeps the API token encrypted on the device. The
 * single storeOrBaseUrl field holds either a preferences store or a base URL, depending on the
 * constructor. Token methods use the preferences form. saveToken encrypts with AES-GCM under a key
 * kept in AndroidKeyStore, and stores the ciphertext and IV as two Base64 entries that loadToken
 * reads back. Every backend call builds its payload and goes through sendRequest, which adds the
 * bearer header, reads the body, parses it as JSON and throws HttpException on a non-2xx status.
 */
package app.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend client and encrypted token store. Token methods cast storeOrBaseUrl to
 * SharedPreferences and need the Activity constructor. hasBaseUrl and sendRequest cast it to
 * String and need the no-argument one.
 */
public final class AccountApi {
    // Holds the secure SharedPreferences or the backend base URL, depending on the constructor used.
    public final Object storeOrBaseUrl;

    public AccountApi(Activity context) {
        // The preferences file is opened in private mode, and both token entries live in it.
        storeOrBaseUrl = context.getSharedPreferences("dorsaza_account_secure", Activity.MODE_PRIVATE);
    }

    public AccountApi(String baseUrl) {
        this.storeOrBaseUrl = baseUrl.replaceAll("/+$", "");
    }

    // The backend address is a setting (system property dorsaza.backend), so runs can point it
    // at another host.
    public AccountApi() {
        this(System.getProperty("dorsaza.backend", "https://app.example"));
    }

    public boolean hasBaseUrl() {
        // A base URL of "" or "/" is empty after the trailing slashes are stripped, so it reports
        // false here.
        return !((String) storeOrBaseUrl).isEmpty();
    }

    public synchronized String loadToken() {
        String encrypted = ((SharedPreferences) storeOrBaseUrl).getString("token_cipher", "");
        String iv = ((SharedPreferences) storeOrBaseUrl).getString("token_iv", "");
        // With no token stored, the result is "", so callers test for that with isEmpty.
        if (encrypted == null || encrypted.isEmpty() || iv == null || iv.isEmpty()) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Decryption needs the same key alias and the IV saved next to the ciphertext, with a
            // 128-bit GCM tag.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] data = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Any failure, such as bad Base64, a tag mismatch or a key regenerated since the save,
            // wipes both entries, so later calls return "" at once instead of failing again.
            clearToken();
            return "";
        }
    }

    public synchronized void clearToken() {
        ((SharedPreferences) storeOrBaseUrl).edit().remove("token_cipher").remove("token_iv").apply();
    }

    public PaymentResponse createPayment(String token, String product, String email, String promo) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("product_code", product)
                .put("email", email.trim())
                .put("client", "android");
        // A promo code is sent only when it is not blank, and it is sent trimmed.
        if (promo != null && !promo.trim().isEmpty()) payload.put("promo_code", promo.trim());
        JSONObject value = sendRequest("POST", "/api/v1/payments/create", token, payload);
        PaymentResponse response = new PaymentResponse(value);
        // An empty payment URL counts as a failure unless the response already reports the payment
        // as paid.
        if (!response.paid && response.paymentUrl.isEmpty()) {
            throw new IOException("Account backend returned no payment URL");
        }
        return response;
    }

    public Account fetchAccount(String token, boolean reconcilePayment) throws IOException {
        // The reconcile flag only adds a query parameter, and the GET carries no body.
        String path = "/api/v1/account" + (reconcilePayment ? "?reconcile_payment=1" : "");
        return new Account(sendRequest("GET", path, token, null));
    }

    public JSONObject sendRequest(String method, String path, String token, JSONObject payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(((String) storeOrBaseUrl) + path).openConnection();
        connection.setRequestMethod(method);
        // The timeouts are in milliseconds: 12 s to connect and 20 s to read.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        // A null or blank token sends no Authorization header. registerDevice and requestLoginCode
        // pass "", so they go unauthenticated.
        if (token != null && !token.trim().isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token.trim());
        }
        // A null payload sends no body, as in the GET from fetchAccount.
        if (payload != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // A non-2xx status is read from the error stream, which may be null. In that case body
        // stays "".
        InputStream input = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
        String body = "";
        if (input != null) {
            try (InputStream stream = input;
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
                body = output.toString("UTF-8");
            }
        }
        connection.disconnect();
        JSONObject result;
        try {
            // An empty body parses as {}, so a bodyless success returns an empty object and a
            // bodyless error reports "server_error".
            result = new JSONObject(body == null || body.isEmpty() ? "{}" : body);
        } catch (Exception invalid) {
            // Parsing happens before the status check, so a non-JSON error page surfaces as this
            // IOException rather than as HttpException.
            throw new IOException("Invalid account backend response", invalid);
        }
        // The HttpException carries the status and the backend's "error" field, or "server_error"
        // if that field is absent.
        if (status < 200 || status >= 300) throw new HttpException(status, result.optString("error", "server_error"));
        return result;
    }

    public ApiResult registerDevice(String deviceId) throws IOException, JSONException {
        JSONObject payload = new JSONObject().put("device_id", deviceId);
        JSONObject value = sendRequest("POST", "/api/v1/users/register", "", payload);
        String token = value.optString("api_token", "");
        // A missing token comes back as "" and fails this length check, the same as any token
        // shorter than 32 characters.
        if (token.length() < 32) {
            throw new IOException("Account backend returned no token");
        }
        // The whole response object is read as the Account here, unlike verifyLoginCode, which
        // uses a nested "account" object.
        return new ApiResult(token, new Account(value));
    }

    public VerificationCode requestLoginCode(String email) throws IOException, JSONException {
        JSONObject payload = new JSONObject().put("email", email.trim());
        return new VerificationCode(sendRequest("POST", "/api/v1/auth/request-code", "", payload));
    }

    public ApiResult verifyLoginCode(String email, String code, String currentToken) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("email", email.trim())
                .put("code", code.trim())
                .put("client", "android");
        // The current token goes out as a bearer header when it is not blank, so the backend sees
        // the existing session during login.
        JSONObject value = sendRequest("POST", "/api/v1/auth/verify-code", currentToken, payload);
        String token = value.optString("api_token", "");
        JSONObject accountJson = value.optJSONObject("account");
        if (token.length() < 32 || accountJson == null) {
            throw new IOException("Account backend returned an incomplete login response");
        }
        return new ApiResult(token, new Account(accountJson));
    }

    /**
     * Returns the AES key stored under a fixed alias, generating it on first use. It is restricted
     * to GCM without padding, and the keystore must choose each encryption IV.
     */
    public static SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore instance must be loaded before use, and AndroidKeyStore takes null here.
        store.load(null);
        Key existing = store.getKey("dorsaza_account_token_v1", null);
        // A missing alias yields null, which fails this instanceof test, so a new key is
        // generated.
        if (existing instanceof SecretKey) return (SecretKey) existing;

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                "dorsaza_account_token_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    public synchronized void saveToken(String token) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so every save gets a fresh IV from the keystore.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
        // The ciphertext includes the GCM tag. The IV read from the cipher afterwards is stored
        // beside it, because loadToken needs both.
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        ((SharedPreferences) storeOrBaseUrl).edit()
                .putString("token_cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("token_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
    }
}
