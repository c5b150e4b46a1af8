/*
 * Resets the program's static state by reflection so that a new activity starts as it would in a
 * fresh process. The old activity is destroyed first. Then every listed class's statics are
 * cleared, the few that need a non-default start value are rebuilt, and Launcher.start runs last.
 * The caller must use the returned controller from then on.
 */
package com.zalrinia.steinsgate;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.kd.base.KDDirector;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher's "restart" step: ends the activity and starts the program again on the same user
 * folder, as a new process would. Robolectric keeps one process (one class loader) for the whole
 * run, so the static state that the program keeps across activities is first set back to what a
 * fresh process has: every non-final static of the classes below to null/0/false (final
 * collections emptied), then the statics whose start value is not that (GameEngine.titleStr, the
 * director singleton) are built again. The Application, its files folder and shared preferences
 * stay, as on a device.
 */
public class Restart {

	/**
	 * Each name is loaded with Class.forName, so a name that fails to load throws and ends the
	 * restart.
	 */
	static final String[] CLASSES = {
		"org.kd.config.kdMacros", "org.kd.base.KDDirector", "org.kd.base.KDSurfaceView",
		"org.kd.actions.KDActionManager", "org.kd.actions.KDScheduler", "org.kd.nodes.KDImageCache",
		"org.kd.events.KDTouchDispatcher", "org.kd.events.KDKeyDispatcher",
		"com.cynerex.steinsgate.gameclass.GameEngine", "com.cynerex.steinsgate.gameclass.ResourceDownloader",
		"com.cynerex.steinsgate.interfaceclass.PreviewView", "com.cynerex.steinsgate.interfaceclass.PhoneView",
		"com.cynerex.steinsgate.appstoreclass.MKStoreManager", "com.zalrinia.steinsgate.SteinsGateMain",
		"com.zalrinia.steinsgate.modify.ShopActivity", "com.peltavel.downloader.JniHelper",
		"com.peltavel.downloader.impl.DownloadsDB", "com.peltavel.downloader.rel.RelLoader",
	};

	public static ActivityController<SteinsGateMain> restart(ActivityController<SteinsGateMain> controller) throws Exception {
		controller.pause().stop().destroy();
		for (String name : CLASSES) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int m = f.getModifiers();
				// Instance fields and synthetic statics are left as they are.
				if (!Modifier.isStatic(m) || f.isSynthetic())
					continue;
				f.setAccessible(true);
				Object value = f.get(null);
				// A final field keeps its reference, so only its contents are emptied when it is a
				// Collection or Map. Any other final keeps its value.
				if (Modifier.isFinal(m)) {
					if (value instanceof Collection)
						((Collection<?>) value).clear();
					else if (value instanceof Map)
						((Map<?, ?>) value).clear();
				} else if (!f.getType().isPrimitive()) {
					// Every object static becomes null, including the director reference that is
					// rebuilt below.
					f.set(null, null);
				} else if (f.getType() == boolean.class) {
					f.setBoolean(null, false);
				} else {
					// Worked case: a static long is set to 0L and a float to 0f, because the boxed
					// value given to set must suit the field's type.
					f.set(null, f.getType() == float.class ? (Object) 0f : f.getType() == double.class ? (Object) 0d
							: f.getType() == long.class ? (Object) 0L : (Object) 0);
				}
			}
		}
		// This is set after the clearing, which left titleStr null.
		com.cynerex.steinsgate.gameclass.GameEngine.titleStr = new String[12];
		Constructor<KDDirector> c = KDDirector.class.getDeclaredConstructor();
		c.setAccessible(true);
		Field shared = KDDirector.class.getDeclaredField("_sharedDirector");
		shared.setAccessible(true);
		// A new director built through its private constructor goes into _sharedDirector, so
		// sharedDirector in Launcher.start returns it instead of null.
		shared.set(null, c.newInstance());
		return Launcher.start();
	}
}
