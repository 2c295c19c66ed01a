package com.velbetec.speechtrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Context;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesBuildTest {

	/** Every id a checked-in R class names, that the resources define, is the id aapt gave it. */
	@Test
	public void checkedInIdsAreTheGeneratedIds() throws Exception {
		int compared = 0;
		for (Class<?> r : new Class<?>[] { R.class, com.velbetec.payments.R.class, com.velbetec.lms.R.class, com.velbetec.analytics.R.class }) {
			for (Class<?> type : r.getClasses()) {
				Class<?> generated;
				try {
					generated = Class.forName("com.velbetec.speechtrainer.sp.R$" + type.getSimpleName());
				} catch (ClassNotFoundException e) {
					continue;
				}
				for (Field f : type.getFields()) {
					try {
						Field g = generated.getField(f.getName());
						assertEquals(r.getName() + "." + type.getSimpleName() + "." + f.getName(), g.getInt(null), f.getInt(null));
						compared++;
					} catch (NoSuchFieldException e) {
						// not used by the code: no resource
					}
				}
			}
		}
		assertTrue(compared > 150);
	}

	/** The vendor id is kept from the first start; the user agent carries the ids the LMS reads. */
	@Test
	public void applicationDetailsFromResources() {
		Context ctx = RuntimeEnvironment.getApplication();
		TrainerApplicationDetails details = new TrainerApplicationDetails(ctx);
		assertEquals(ctx.getResources().getInteger(R.integer.vendor_id), details.getVendorId());
		assertTrue(details.getClientUserAgent(), details.getClientUserAgent().startsWith(ctx.getString(R.string.app_id) + "/Android/v1.0.VC1.L15.M5.V1.P1"));
	}
}
