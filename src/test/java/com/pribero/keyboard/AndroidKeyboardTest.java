/*
 * Drives the keyboard plug-in's edit field on a Robolectric device. It types, presses Done or
 * Back, and changes options through the plug-in's methods. The plug-in's view fields are static,
 * so each test clears them by reflection before starting a new activity.
 */
package com.pribero.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.unity3d.player.TestDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardTest {
	private UnityPlayerActivity unity;
	private final AndroidKeyboard keyboard = new AndroidKeyboard();

	@Before
	public void setUp() throws Exception {
		// A new game process: the keyboard's views start unmade.
		for (String name : new String[] { "m_pEditText", "m_pLayout" }) {
			// The static views would otherwise still belong to the previous test's activity.
			Field field = AndroidKeyboard.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		unity = TestDevice.startUnity();
		keyboard.Initialize();
	}

	/** The edit field that Open put over the game. */
	private CustomEditText openedField() {
		// Open adds the keyboard's layout last, and the field is the layout's first child.
		ViewGroup content = unity.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		return (CustomEditText) layout.getChildAt(0);
	}

	@Test
	public void openTypeDoneAndBack() {
		assertTrue(keyboard.Open("Hero", 0, false, false, false, false, "Name", false));
		CustomEditText field = openedField();
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals("Hero", field.getText().toString());
		assertEquals("Name", field.getHint().toString());

		field.getText().append("ine");
		assertEquals("Heroine", keyboard.GetText());
		// Done keeps the typed "Heroine" and hides the field.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(keyboard.IsDone());
		assertFalse(keyboard.WasCanceled());
		assertEquals("Heroine", keyboard.GetText());
		assertEquals(View.GONE, field.getVisibility());

		assertTrue(field.isSingleLine());
		// A fourth argument of true makes the field multi-line.
		keyboard.Open("Hero", 0, false, true, false, false, "", false);
		assertFalse(field.isSingleLine());
		keyboard.SetText("Villain");
		assertEquals("Villain", field.getText().toString());
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(keyboard.IsDone());
		// Only the key-up of Back ends editing. It counts as cancelled and gives back the text
		// Open was called with, "Hero", not "Villain".
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(keyboard.IsDone());
		assertTrue(keyboard.WasCanceled());
		assertEquals("Hero", keyboard.GetText());
	}

	@Test
	public void maxLengthActiveStrokeAndUpdateTick() throws Exception {
		keyboard.Open("", 0, false, false, false, false, "", false);
		CustomEditText field = openedField();
		keyboard.SetMaxTextLen(3);
		// With a limit of 3, appending "abcdef" to an empty field leaves "abc".
		field.getText().append("abcdef");
		assertEquals("abc", keyboard.GetText());

		keyboard.SetStroke(true, 4, Color.RED);
		keyboard.SetUpdateTick(10);
		// Inactive hides and disables the field, and active shows and enables it again.
		keyboard.SetActive(false);
		assertEquals(View.GONE, field.getVisibility());
		assertFalse(field.isEnabled());
		keyboard.SetActive(true);
		assertEquals(View.VISIBLE, field.getVisibility());
		assertTrue(field.isEnabled());
		keyboard.SetActive(false);
		// The default device configuration reports no hardware keyboard.
		assertFalse(keyboard.IsHWKeyboardPresent());
	}

	@Test
	public void hardwareKeyboardIsSeen() {
		Resources resources = unity.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		// A QWERTY keyboard that is not hidden counts as present.
		config.keyboard = Configuration.KEYBOARD_QWERTY;
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		assertTrue(keyboard.IsHWKeyboardPresent());
	}

	@Test
	public void passwordAndNumberTypes() {
		// A fifth argument of true gives a password field with hidden characters.
		keyboard.Open("", 0, false, false, true, false, "", false);
		CustomEditText field = openedField();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);

		// A type of 4 with a final true gives a number field that stays hidden.
		keyboard.Open("", 4, false, false, false, false, "", true);
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		assertEquals(View.GONE, field.getVisibility());
	}
}
