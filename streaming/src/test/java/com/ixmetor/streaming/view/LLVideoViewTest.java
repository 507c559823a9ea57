/*
 * Checks, for both the code constructor and the XML-attribute constructor of LLVideoView, that the
 * renderer is the view's single child and that creating the view turns the speakerphone on.
 */
package com.ixmetor.streaming.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioManager;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LLVideoViewTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void fromCodeAndFromXmlTheRendererIsTheOnlyChildAndTheSpeakerphoneIsOn() {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        AttributeSet attributes = Robolectric.buildAttributeSet().build();
        for (int i = 0; i < 2; i++) {
            // The speakerphone is switched off before each construction, so the assertion below
            // can only pass if the constructor turned it on again.
            audioManager.setSpeakerphoneOn(false);

            LLVideoView view = i == 0 ? new LLVideoView(context) : new LLVideoView(context, attributes);

            assertEquals(1, view.getChildCount());
            assertSame(view.getRenderer(), view.getChildAt(0));
            assertTrue(audioManager.isSpeakerphoneOn());
        }
    }
}
