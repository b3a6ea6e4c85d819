// Stand-in for the application base of a push-message service, which is not part of this build.
// It is a plain Application: no push messages are registered for or received.
package com.melretec.ligaindonesia;

import android.app.Application;

public class AirBopApplication extends Application
{
}
