/*
 * Both methods receive the values exactly as the activity got them, for every listener, so each
 * listener must check requestCode to pick out its own request.
 */
package com.telmevik.floatingnotekeeper;

import android.content.Intent;

/**
 * Receives the activity and permission results that a MyAppCompatActivity gets, for code that
 * started a request on behalf of that activity.
 */
public interface ActivityResultAndRequestPermissionListener {

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
