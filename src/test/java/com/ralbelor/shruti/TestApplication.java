package com.ralbelor.shruti;

import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.model.CommonModelClass;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric creates it for each test (it looks for "Test" + the Application's name):
 * the app's singletons start anew, as in a new process, instead of keeping the previous test's
 * database and activity.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ClickDBHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(CommonModelClass.class, "singletonObject", null);
        super.onCreate();
    }
}
