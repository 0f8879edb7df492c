package com.selvotra.nativehelpers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * A Fragment subclass that handles permission requests.
 * 
 * <p>
 * <code>PermissionsManager</code> will store a permission request and pass it to the system once the fragment has
 * been attached to the activity.
 * </p>
 */
public class PermissionsManager extends Fragment {


    public static final String TAG = "PF-Permissions";

    /** Tag to store/retrieve the fragment by. */
    private static final String FRAGMENT_TAG = "com.selvotra.nativehelpers.PermissionsManager";

    /** Unique identifier for permission request callbacks. */
    private static final int REQUEST_PERMISSIONS = 4002;

    /** Single PermissionsManager instance shared between all classes. */
    private static PermissionsManager instance;


    /**
     * Retrieves an instance of the <code>PermissionsManager</code> class.
     * 
     * <p>
     * If no instance exists yet, a new one is created and attached to the current Activity.
     * </p>
     * 
     * @return
     *         The shared instance, or null if it could not be attached
     */
    public static PermissionsManager getInstance() {

        if ( instance == null ) {
            try {
                new PermissionsManager();
                final FragmentManager manager = UnityPlayer.currentActivity.getFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(instance, FRAGMENT_TAG);
                transaction.commit();
            } catch ( Throwable ex ) {
                Log.e(TAG, "Cannot get PermissionsManager fragment", ex);
                instance = null;
            }
        }

        return instance;
    }


    /** PermissionsManager constructor. */
    public PermissionsManager() {

        // Flag that we already have an instance to avoid recursion
        instance = this;
    }


    /**
     * Requests permission to Android resources. Note the permission may have already been granted.
     * 
     * @param permissions
     *            The names of the permissions to request
     */
    private void requestPermissionsInner(final String[] permissions) {

        // Runtime permission requests only exist from Marshmallow onwards; before them, the permissions were
        // granted at install time and there is no answer to wait for
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            waitingForUserResponse = false;
            return;
        }

        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }


    /** Flag to stop multiple permissions dialogs showing at once. */
    private boolean waitingForUserResponse;


    /**
     * Retrieves whether the user has been (or is currently being) asked to grant permissions.
     * 
     * @return
     *         true if the user is currently being asked to grant permissions, otherwise false
     */
    public boolean isWaitingForUserResponse() {

        return waitingForUserResponse;
    }


    /**
     * Retrieves whether the user has granted a permission.
     * 
     * @param permissionName
     *            The requested permission name
     * @return
     *         true if the user has granted the permission, otherwise false
     */
    public boolean hasPermission(final String permissionName) {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(permissionName) ==
                    PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Stashes a permission request until the fragment has been attached to the activity.
     */
    private String[] wantedPermissions;


    /**
     * {@inheritDoc}
     * 
     * <p>
     * This method will be called when the <code>PermissionsManager</code> has been attached to the
     * <code>UnityPlayerActivity</code>.
     * </p>
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // See if there's a permission request ready to process
        if ( wantedPermissions != null ) {
            requestPermissionsInner(wantedPermissions);
            wantedPermissions = null;
        }
    }


    /**
     * {@inheritDoc}
     * 
     * <p>
     * This method callback will be invoked when a request has been made to the system for a permission.
     * </p>
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        if ( requestCode == REQUEST_PERMISSIONS ) {

            if ( grantResults.length == 0 ) {

                // No results were returned
                Log.w(TAG, "User denied permission(s)");

            } else {

                for ( int i = 0; i < grantResults.length; i++ ) {
                    if ( permissions == null || permissions.length <= i ) {

                        // Mismatch, weird
                        Log.w(TAG, "Mismatched permission lists - user probably denied");

                    } else if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {

                        Log.w(TAG, "User denied permission: " + permissions[i]);

                    } else {

                        Log.d(TAG, "User granted permission: " + permissions[i]);
                    }
                }
            }

            // Request dialog has been shown and responded to, ok to show again
            waitingForUserResponse = false;
        }
    }


    /**
     * Requests permission to access the specified resource.
     * 
     * @param permissionName
     *            The permission to be granted
     * @return
     *         true if the system has been asked to notify the user to grant the specified permission, otherwise false
     *         if waiting for a previous request to be processed
     */
    public boolean requestPermission(String permissionName) {

        // Ignore multiple requests until the pending one is processed
        if ( waitingForUserResponse ) {
            return false;
        }

        // Stop this method being called until the user has dismissed the currently showing dialog
        waitingForUserResponse = true;

        // If the fragment is attached to an activity then process the permission call straight away
        if ( isAdded() && getActivity() != null ) {
            requestPermissionsInner(new String[] {
                    permissionName
            });

        } else {

            // The activity hasn't been attached yet, store the request until it lets us know
            wantedPermissions = new String[] {
                    permissionName
            };
        }

        return true;
    }


    /**
     * Retrieves whether the application should display an explanation to the user about requesting a permission.
     * 
     * @param permissionName
     *            The name of the permission requested
     * @return
     *         true if it is okay the display a message to the user about this permission request
     */
    public boolean shouldShowPermissionRationale(final String permissionName) {

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return shouldShowRequestPermissionRationale(permissionName);
        } else {
            return false;
        }
    }
}
