package com.dalnoro.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import standin.DeviceStandIn;

public class EnrollTest extends ServerCase {

    @Test
    public void enrollsThroughTheServiceThatMainActivityStarts() throws Exception {
        enroll(PIN);
        assertTrue(Config.enrolled(app));
        assertFalse(Config.prefs(app).contains("token"));
        assertTrue(DeviceStandIn.launch(new Intent()).contains("Enrolled: yes"));
    }

    @Test
    public void wrongPinStaysPending() throws Exception {
        enroll("0000");
        assertTrue(DeviceStandIn.launch(new Intent()).contains("Enrolled: connecting..."));
    }

    @Test
    public void plainHttpServerAndAnotherAppsLaunchAreRefused() {
        DeviceStandIn.launch(enrollment("http", PIN));
        DeviceStandIn.launch(enrollment("https", PIN), "com.example.other");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Config.prefs(app).getAll().isEmpty());
    }

    @Test
    public void downloadChecksDigestAndSize() throws Exception {
        byte[] apk = "PK not really an apk".getBytes();
        Files.write(new File(files, "app.apk").toPath(), apk);
        String url = "https://localhost:" + server.port() + "/files/app.apk";
        File to = new File(app.getCacheDir(), "dl.apk");
        assertThrows(IOException.class, () -> Api.download(app, url, to, sha256(new byte[0]), 1000));
        assertThrows(IOException.class, () -> Api.download(app, url, to, sha256(apk), apk.length - 1));
        Api.download(app, url, to, sha256(apk), apk.length);
        assertArrayEquals(apk, Files.readAllBytes(to.toPath()));
    }
}
