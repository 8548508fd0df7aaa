// Stand-in for pub.devrel:easypermissions (the served 3.0.0 needs AndroidX), on the framework's
// permission calls. Results are handed on to classes with static onPermissionsGranted /
// onPermissionsDenied(int, List<String>), as GSOpenApp has them.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Framework permission calls; results go to static methods of given classes, not to
 * PermissionCallbacks objects as in the library.
 */
public class EasyPermissions {

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for perms; when the system says a rationale is due, it is shown first. */
    public static void requestPermissions(final Activity host, String rationale, final int requestCode,
                                          final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= host.shouldShowRequestPermissionRationale(perm);
        }
        if (!showRationale) {
            host.requestPermissions(perms, requestCode);
            return;
        }
        // Cancel only closes the dialog here; in the library it reports the permissions as denied
        // to the host's callbacks.
        new AlertDialog.Builder(host)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.requestPermissions(perms, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A denied permission is permanently denied when the system no longer offers a rationale. */
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> deniedPerms) {
        for (String perm : deniedPerms) {
            if (!host.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    /** Hands the results on to each receiver's static onPermissionsGranted / onPermissionsDenied. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Class<?>... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Class<?> receiver : receivers) {
            if (!granted.isEmpty()) {
                callBack(receiver, "onPermissionsGranted", requestCode, granted);
            }
            if (!denied.isEmpty()) {
                callBack(receiver, "onPermissionsDenied", requestCode, denied);
            }
        }
    }

    /**
     * A receiver without the static method throws here, where the library passes over receivers
     * that are not PermissionCallbacks.
     */
    private static void callBack(Class<?> receiver, String name, int requestCode, List<String> perms) {
        try {
            receiver.getMethod(name, int.class, List.class).invoke(null, requestCode, perms);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(receiver + " has no static " + name + "(int, List)", e);
        }
    }
}
