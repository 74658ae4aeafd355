/*
 * Provides utilities for a music player. A lazily created singleton keeps the first Context it
 * receives and uses it to check connectivity and to open store pages. Static methods turn seconds
 * into clock text, turn byte counts into 1024-based unit strings and estimate bitrate from content
 * length and duration. They also delete file trees recursively and pack a MusicItem into arguments
 * for a bottom-sheet dialog. Remote sizes come from an HTTP connection's Content-Length header and
 * local sizes from File.length().
 */
package ru.syvitro.playerforvk.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

import ru.syvitro.playerforvk.dialog.BottomSheetDialog;
import ru.syvitro.playerforvk.model.MusicItem;

public final class Helper {
    /**
     * Binary multiples: each unit is 1024 times the one before it.
     */
    private static final long K = 1024;
    private static final long M = K * K;
    private static final long G = M * K;
    private static final long T = G * K;
    private static Helper INSTANCE;
    private Context context;

    private Helper(Context context) {
        this.context = context;
    }

    public static Helper getInstance(Context context) {

        // The first call decides the stored context; later calls return that instance and ignore
        // their argument.
        if (INSTANCE == null) {
            INSTANCE = new Helper(context);
        }
        return INSTANCE;
    }

    public boolean isNetworkReady() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as not ready.
        return activeNetwork != null
                && activeNetwork.isConnected();
    }

    /**
     * Hours wrap at 24. For example, 3725 gives hour 1, minute 2, second 5, so "1:02:05", while
     * 125 gives "02:05".
     */
    public static String convertSecondsToMinutes(long seconds) {
        long sec = seconds % 60;
        long min = seconds / 60 % 60;
        long hour = seconds / 3600 % 24;
        return hour == 0 ? String.format("%02d:%02d", min, sec) : String.format("%d:%02d:%02d", hour, min, sec);
    }

    /**
     * Expects min to be dur/60; for dur 125 and min 2 the remainder 5 is padded to "05".
     */
    public static String getSeconds(int dur, int min) {
        String sec = String.valueOf(dur - (min * 60));
        if (sec.length() == 1) {
            sec = "0" + sec;
        }
        return sec;
    }

    /**
     * Whole minutes padded to two digits, for example 125 gives "02" and 600 gives "10".
     */
    public static String getMinutes(int dur) {
        String min = String.valueOf(dur / 60);
        if (min.length() == 1) {
            min = "0" + min;
        }
        return min;
    }

    public static String getSize(String url) {
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        URLConnection urlConnection = null;
        try {
            if (u != null)
                urlConnection = u.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A URL that cannot be opened counts as an unknown length, -1.
        int size = -1;
        if (urlConnection != null) {
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            // getContentLength connects if needed and returns -1 when the server sends no length.
            size = urlConnection.getContentLength();
            // Only the headers are read: closing the connection frees its socket.
            if (urlConnection instanceof HttpURLConnection)
                ((HttpURLConnection) urlConnection).disconnect();
        }

        // A length below one byte matches no divider, so the returned text is the string "null".
        return "" + convertToStringRepresentation(size);
    }

    public static String getSizeUri(String uri) {

        File f = new File(uri);
        // File.length() is 0 for a missing file, which also yields "null" below.
        long size = f.length();

        return "" + convertToStringRepresentation(size);
    }

    /**
     * Tries the largest unit first and stops at the first divider the value reaches; 1536 passes
     * TB, GB and MB, then matches KB and gives "1.5 KB".
     */
    private static String convertToStringRepresentation(final long value) {
        final long[] dividers = new long[]{T, G, M, K, 1};
        final String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (value >= divider) {
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    private static String format(final long value,
                                 final long divider,
                                 final String unit) {
        final double result =
                divider > 1 ? (double) value / (double) divider : (double) value;
        // The pattern gives grouping and at most one decimal; 5,000,000 bytes divided by M is
        // about 4.77, shown as "4.8 MB".
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }

    public static String getQuality(String url, String duration) {
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        URLConnection urlConnection = null;
        try {
            if (u != null)
                urlConnection = u.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A URL that cannot be opened counts as an unknown length, -1.
        int size = -1;
        if (urlConnection != null) {
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            size = urlConnection.getContentLength();
            if (urlConnection instanceof HttpURLConnection)
                ((HttpURLConnection) urlConnection).disconnect();
        }

        // Kilobits per second in int arithmetic: 4,000,000 bytes over duration "200" gives
        // 32,000,000 / 200 / 1000 = 160. A non-numeric duration throws NumberFormatException and
        // "0" throws ArithmeticException.
        return String.valueOf(((size * 8) / (Integer.parseInt(duration)) / 1000));
    }

    public static String getQualityUri(String uri, String duration) {

        File f = new File(uri);
        // Same bitrate formula as getQuality, but with the size as a long read from the local
        // file.
        long size = f.length();

        return String.valueOf(((size * 8) / (Integer.parseInt(duration)) / 1000));
    }

    public static boolean deleteDir(File dir) {
        // Depth-first: children are deleted before their directory, which can only be removed once
        // empty.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                // Stops at the first failure and returns false, leaving the remaining entries in
                // place.
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            // Null or nonexistent paths report false.
            return false;
        }
    }

    public static void showBottomDialog(FragmentManager supportFragmentManager, MusicItem item) {
        // The item's fields go into the dialog's argument bundle under string keys, so the dialog
        // gets them when it is shown.
        Bundle bundle = new Bundle();

        // passing all required parameter to bottom dialog
        if (item.getUrl().equals("")) {
            bundle.putString("url", "");
        } else {
            bundle.putString("url", item.getUrl());
        }
        bundle.putString("id", item.getId());
        bundle.putString("uri", item.getUri());
        bundle.putString("title", item.getTitle());
        bundle.putString("artist", item.getArtist());
        bundle.putString("duration", item.getDuration());
        bundle.putString("owner_id", item.getOwner_id());

        // setting bundle parameters, then showing the dialog
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog();
        bottomSheetDialog.setArguments(bundle);
        bottomSheetDialog.show(supportFragmentManager, bottomSheetDialog.getTag());
    }

    public void goToAppInPlayMarketURL(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen off the back stack, and MULTIPLE_TASK together
            // with NEW_DOCUMENT on Lollipop and later opens it as a separate task.
            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
            } else {
                flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
            }
            goToMarket.addFlags(flags);
            try {
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // Falls back to a plain view intent for the same URL, without flags, when no
                // activity takes the flagged one.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
            }
        } catch (Exception e) {
            // The outer catch also absorbs a failure of the fallback, so this method never throws.
            e.printStackTrace();
        }
    }

    public void goToAppInPlayMarket(String packageName) {
        // Tries the market scheme first and falls back to the web listing URL; unlike the URL
        // variant, a failing fallback is not caught here.
        Uri uri = Uri.parse(ConfigClass.ACTION_RATE + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        goToMarket.addFlags(flags);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(ConfigClass.URL_RATE
                            + packageName)));
        }
    }
}
