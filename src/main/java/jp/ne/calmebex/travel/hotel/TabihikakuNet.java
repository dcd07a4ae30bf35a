/*
 * Application subclass that creates the ResourceManager singleton on process start and destroys it
 * on termination.
 */
package jp.ne.calmebex.travel.hotel;

import android.app.Application;

public class TabihikakuNet extends Application {

   @Override
   public void onCreate() {
      super.onCreate();
      ResourceManager.createInstance(getApplicationContext());
   }

   @Override
   public void onTerminate() {
      ResourceManager.destroyInstance();
      super.onTerminate();
   }

}
