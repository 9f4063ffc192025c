package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application object named by the manifest. It keeps the activities that registered
 * themselves in onCreate and have not yet unregistered in onDestroy.
 */
public class MApplication extends Application {

    private final List<Activity> activities = new ArrayList<>();

    public void addActivity(Activity activity) {
        if (!activities.contains(activity))
            activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
