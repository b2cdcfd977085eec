package com.brasavel.capsule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brasavel.capsule.http.GetOkhttpClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Dispatcher;
import server.StandInServer;

/**
 * The start: runs the stand-in server and the app under Robolectric from the manifest's launcher
 * activity, carries out the steps given in -Dsteps (separated by ";") and prints the screen after each.
 * Steps: type:ID=TEXT, click:ID (or click:TEXT), back, wait:MS, png:FILE, and the watch's part:
 * watch:on:IMEI[,TYPE], watch:position:IMEI,LAT,LNG,BATTERY[,MODE], watch:sos:IMEI, watch:alert:IMEI,TYPE,
 * watch:chat:IMEI,TEXT, watch:voice:IMEI[,FILE], watch:picture:IMEI[,FILE], watch:commands:IMEI.
 * In TEXT, {code} stands for the last code the stand-in made (a check code "sent" by SMS or mail, or the
 * registration code a watch shows) and {bind} for the bind code of the last watch that came online.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // Before the application is created, so that App reads the host.
        server = StandInServer.start();
        System.setProperty("capsule.host", server.host());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        System.out.println("stand-in server: " + server.host());
        AppHost host = new AppHost(server);
        host.launch();
        for (String step : System.getProperty("steps", "").split("[;\n]")) {
            if (!step.trim().isEmpty()) {
                host.run(step.trim());
            }
        }
    }
}
