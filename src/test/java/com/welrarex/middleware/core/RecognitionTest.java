package com.welrarex.middleware.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.welrarex.middleware.Middleware;

import org.junit.Test;

public class RecognitionTest extends MiddlewareTestBase {

    @Test
    public void learnedPictureIsRecognisedFromAnotherPicture() throws Exception {
        Middleware middleware = startReady();
        assertTrue(middleware.learnPicture("apple", picture("apple1", Color.RED), false));
        assertTrue(middleware.learnPicture("plum", picture("plum1", Color.BLUE), false));
        String[] result = middleware.recognizeFile(picture("apple2", Color.rgb(250, 10, 10)).getPath());
        assertArrayEquals(new String[]{"apple"}, result);
        assertEquals("apple", middleware.getResults()[0]);
    }
}
