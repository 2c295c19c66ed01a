package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;
import com.velbetec.speechtrainer.sp.ui.credentials.SpLoginSelectionUiActivity;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user profile, opened by the dashboard's picture. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static String text(Activity activity, int id) {
		return LoginScreensTest.text(activity, id);
	}

	/**
	 * The figures count up to the stored scores: one quiz, half right, is a 50% quiz average, and
	 * one exercise done of the speaking units' quiz and eight dialogs each, rounded up, the
	 * coverage. A picture the guest crops is kept. A guest is offered sign-in, which restarts the
	 * app at the login selection.
	 */
	@Test
	public void guestSeesFiguresAndIsOfferedSignIn() throws Exception {
		Activity dashboard = ScreenFlow.start();
		TrainerApplication.getSessionsScoresStorage().addQuizData(UnitsProvider.getInstance().getUnitMetadata(101),
				new QuizGrades(101, 2, 1, System.currentTimeMillis()));
		Activity profile = ScreenFlow.click(dashboard, R.id.dashboard_user_image);
		ScreenFlow.idle(3000);
		assertEquals("0%", text(profile, R.id.speaking_average_grade_text));
		assertEquals("50%", text(profile, R.id.quiz_average_grade_text));
		int exercises = 0;
		for (Category category : UnitsProvider.getInstance().getCategories("SpeakV3")) {
			exercises += 9 * UnitsProvider.getInstance().getAllUnitMetadata(category).size();
		}
		String coverage = (int) Math.ceil(100.0 / exercises) + "%";
		for (int i = 0; i < 100 && !coverage.equals(text(profile, R.id.coverage_text)); i++) {
			ScreenFlow.idle(100);
		}
		assertEquals(coverage, text(profile, R.id.coverage_text));
		assertEquals("0", text(profile, R.id.sentences_spoken));
		assertEquals("0", text(profile, R.id.stars_earned));

		// A cropped picture is kept in the profile file, which the next visit shows.
		((SpUserProfileUiActivity) profile).onActivityResult(200, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertTrue(new File(SpTrainerApplication.getConfig().getProfileFilePath()).exists());

		assertEquals(View.VISIBLE, profile.findViewById(R.id.sign_in_button).getVisibility());
		profile.findViewById(R.id.sign_in_button).performClick();
		assertTrue(ScreenFlow.next(30000) instanceof SpMainActivity);
		assertTrue(ScreenFlow.next(30000) instanceof SpLoginSelectionUiActivity);
	}

	/** An email user edits the name and password through the LMS; a name that is no email changes nothing. */
	@Test
	public void emailUserChangesNameAndPassword() throws Exception {
		Activity profile = ScreenFlow.click(LoginScreensTest.signUpWithEmail("joe@example.com", "secret123"), R.id.dashboard_user_image);
		assertEquals("Joe", text(profile, R.id.user_name));
		profile.findViewById(R.id.user_name).performClick();
		EditText name = (EditText) profile.findViewById(R.id.user_edit_name);
		assertEquals("joe@example.com", name.getText().toString());
		((EditText) profile.findViewById(R.id.user_edit_password)).setText("newsecret1");

		name.setText("joseph");
		profile.findViewById(R.id.save_changes).performClick();
		ScreenFlow.idle(1000);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.user_edit_details).getVisibility());
		assertEquals("joe@example.com", SpTrainerApplication.getConfig().getUserAlias());

		name.setText("joseph@example.com");
		profile.findViewById(R.id.save_changes).performClick();
		for (int i = 0; i < 200 && profile.findViewById(R.id.user_edit_details).getVisibility() == View.VISIBLE; i++) {
			ScreenFlow.idle(50);
		}
		assertEquals(View.GONE, profile.findViewById(R.id.user_edit_details).getVisibility());
		assertEquals("Joseph", text(profile, R.id.user_name));
		assertEquals("joseph@example.com", SpTrainerApplication.getUserData().getUsername());
	}
}
