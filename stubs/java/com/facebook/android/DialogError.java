// Stand-in for Facebook's old Android SDK dialog error: a sign-in dialog failure.
package com.facebook.android;

public class DialogError extends Throwable {
}
