package cn.valrano.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatViewInflater;

/**
 * The app's AppCompat layouts come from the support library, whose res takes precedence over
 * androidx's same-named ones, and name android.support widgets. easypermissions' settings
 * dialog runs on androidx AppCompat, so its theme (AppSettingsHolder) inflates their androidx
 * twins through this class.
 */
public class AndroidxViewInflater extends AppCompatViewInflater {

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {
        if (!name.startsWith("android.support.")) {
            return null;
        }
        String twin = name.replace("android.support.v7.widget.", "androidx.appcompat.widget.")
                .replace("android.support.v7.view.menu.", "androidx.appcompat.view.menu.")
                .replace("android.support.v4.widget.", "androidx.core.widget.");
        try {
            return (View) Class.forName(twin).getConstructor(Context.class, AttributeSet.class)
                    .newInstance(context, attrs);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
