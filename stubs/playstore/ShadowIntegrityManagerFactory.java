package playstore;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken;
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the Play Store app's integrity service, which can't be had here: a Robolectric
 * shadow whose StandardIntegrityManager refuses a cloud project number that is not positive, as
 * the service refuses an unknown project, and whose provider mints a token that plainly encodes
 * the request hash, the app's package and the cloud project number. It claims no verdict.
 */
@Implements(IntegrityManagerFactory.class)
public class ShadowIntegrityManagerFactory {

    @Implementation
    protected static StandardIntegrityManager createStandard(Context context) {
        String packageName = context.getPackageName();
        return prepare -> {
            long cloudProjectNumber = prepare.b(); // the library's (obfuscated) cloud project number
            // The real service also refuses positive project numbers it does not know; here only
            // zero and below fail.
            if (cloudProjectNumber <= 0)
                return Tasks.forException(new ApiException(new Status(
                    StandardIntegrityErrorCode.CLOUD_PROJECT_NUMBER_IS_INVALID,
                    "cloud project number is invalid: " + cloudProjectNumber)));
            return Tasks.forResult(request -> Tasks.forResult(token(
                "{\"requestHash\":\"" + request.requestHash() + "\",\"packageName\":\"" + packageName
                    + "\",\"cloudProjectNumber\":" + cloudProjectNumber + "}")));
        };
    }

    private static StandardIntegrityToken token(String payload) {
        // The token is readable JSON in base64url, unlike the service's encrypted and signed
        // token, and showDialog always fails.
        String token = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return new StandardIntegrityToken() {
            @Override public String token() { return token; }

            @Override public Task<Integer> showDialog(Activity activity, int requestCode) {
                return Tasks.forException(new UnsupportedOperationException("no verdict, no dialog"));
            }
        };
    }
}
