/*
 * Base screen that wires its layout and views from annotations, gates initapp() behind a
 * permission check, and owns one loading dialog created on first use. onCreate follows a fixed
 * order (join the stack, set the layout, bind the fields, then onPuzzCreate), so subclasses can
 * already use their @FindView fields in onPuzzCreate. The force flag and callback of a permission
 * request are kept in fields between requestPermission and onRequestPermissionsResult, so a second
 * request made before the first is answered replaces them.
 */
package com.calrito.lib.framework.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.calrito.lib.ui.dialog.LoadingDialog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. On create it joins ActivityStackMgr, sets the @ContentView layout,
 * binds the @FindView fields (wiring each click to its named method(View)) and calls
 * onPuzzCreate; it leaves the stack when destroyed.
 */
public abstract class PuzzActivity extends Activity {

    /**
     * Needed before the app starts: the update download writes to external storage.
     */
    public static final String[] FORCE_REQUIRE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Lets onRequestPermissionsResult ignore answers to requests that this class did not make.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    public PuzzActivity context = this;

    private LoadingDialog loadingDialog;
    private boolean permissionForce;
    private PermissionCallback permissionCallback;

    /**
     * Told of the permissions refused after requestPermission asked for them.
     */
    public interface PermissionCallback {
        void onDenied(PuzzActivity activity, List<String> denied);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStackMgr.getInstance().addActivity(this);
        ContentView contentView = getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            // The layout has to be set before bindViews, because findViewById only searches the
            // content set here.
            setContentView(contentView.id());
        }
        bindViews();
        onPuzzCreate(savedInstanceState);
    }

    public abstract void onPuzzCreate(Bundle savedInstanceState);

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing, so it does not outlive the screen's window.
        hideLoaddingWheel();
        ActivityStackMgr.getInstance().removeActivity(this);
        super.onDestroy();
    }

    private void bindViews() {
        // getDeclaredFields sees only one class's own fields, so the loop climbs from the concrete
        // class up to, but not including, PuzzActivity; this is how PuzzPTRListActivity's private
        // fields get bound for its subclasses.
        for (Class<?> c = getClass(); c != PuzzActivity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                FindView findView = field.getAnnotation(FindView.class);
                if (findView == null) {
                    continue;
                }
                View view = findViewById(findView.id());
                try {
                    // Needed because the annotated fields are private.
                    field.setAccessible(true);
                    field.set(this, view);
                    // When click is set, the id must exist in the layout, since the listener is
                    // set on the view that was found.
                    if (!findView.click().isEmpty()) {
                        // getMethod finds only public methods, inherited ones included, on the
                        // runtime class; for example, clickBack is found in PuzzPTRListActivity. A
                        // missing name fails during onCreate as an IllegalStateException.
                        Method method = getClass().getMethod(findView.click(), View.class);
                        view.setOnClickListener(v -> invokeClick(method, v));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void invokeClick(Method method, View view) {
        try {
            method.invoke(this, view);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the click method's own exception and rethrows it as the cause, instead of
            // the reflection wrapper.
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Asks for the permissions not yet granted; initapp() runs once all are granted (at once when
     * they already are). Refused ones go to the callback; without force initapp() runs anyway.
     */
    public void requestPermission(String[] permissions, boolean force, PermissionCallback callback) {
        // Only permissions that are not yet granted are asked for.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            initapp();
            return;
        }
        // Kept for onRequestPermissionsResult, which reads them when the answer arrives.
        permissionForce = force;
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Empty results mean the request was cancelled.
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // Example with two permissions, one refused: with force set, initapp does not run and the
        // callback gets that one name; without force, initapp runs and the callback is still told.
        // A cancelled request gives granted false and an empty denied list.
        boolean granted = grantResults.length > 0 && denied.isEmpty();
        if (granted || !permissionForce) {
            initapp();
        }
        if (!granted && permissionCallback != null) {
            permissionCallback.onDenied(this, denied);
        }
    }

    /**
     * Starts the screen's work once its permissions are granted.
     */
    public void initapp() {
    }

    public void showLoaddingWheel() {
        // Created once and reused for the rest of the screen's life.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        // A repeated call does not show the dialog twice, and nothing is shown while the screen is
        // finishing.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoaddingWheel() {
        // Does nothing when no dialog was ever created or it is already hidden, so onDestroy can
        // call it every time.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
