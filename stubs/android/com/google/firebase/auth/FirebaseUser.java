// Stand-in for Firebase auth's FirebaseUser: a user known by phone number, with a uid of that number and an id token.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        // A name-based UUID, so a number always maps to one uid; Firebase assigns its own.
        this.uid = UUID.nameUUIDFromBytes(("phone:" + phoneNumber).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** An unsigned JWT naming this user's uid and phone number, issued now. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                    .put("user_id", uid)
                    .put("sub", uid)
                    .put("phone_number", phoneNumber)
                    .put("iat", System.currentTimeMillis() / 1000);
            // forceRefresh is ignored; Firebase's tokens also carry iss, aud and exp claims.
            return Tasks.forResult(new GetTokenResult(part(header) + "." + part(claims) + "."));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
