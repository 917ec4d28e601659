package com.sybeRio.TaxisyAutos;

import android.app.Activity;

/**
 * Registration screen, opened by SplashActivity when the server does not know this user. Its form
 * is not part of this project yet.
 */
public class Registro extends Activity{
}
