/*
 * Hosts a single container layout and manages a stack of FragmentBase screens on it: init picks
 * BaseFragment or LoginFragment from VK.getInstance().isLogin(), later screens are pushed through
 * onAddFragment or AppCenter events, and emptying the back stack finishes the activity. fragList
 * keeps weak references in push order with the base screen at index 0, which parseIntent relies on
 * when it routes incoming intents. Activity results and permission requests are brokered for other
 * code through AppCenter.callBack events, each leaving a one-shot listener until the matching
 * system callback arrives. A login result stores the token, rebuilds the screens and writes the
 * account row on MessagesController's thread.
 */
package org.sytedor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Window;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.LocaleController;
import org.sytedor.messenger.MessagesController;
import org.sytedor.messenger.SQLiteDatabaseFixed;
import org.sytedor.ui.Components.FixedFrameLayout;
import org.sytedor.ui.Components.FragmentBase;

public class LaunchActivity extends Activity implements FragmentBase.FragmentListener, AppCenter.AppListener {

    /**
     * Weak references to the base screen and to each screen pushed through onAddFragment; cleared
     * or detached entries are filtered out by getFragments rather than removed here.
     */
    private List<WeakReference<FragmentBase>> fragList;
    /**
     * One-shot callback for the next activity result that is not a login; set from an
     * AppCenter.callBack event and cleared after it is called.
     */
    private Helper.OnResultActivity onActivityResult = null;
    /**
     * One-shot callback for the pending permission request; cleared once it has been told the
     * outcome.
     */
    private Helper.PermissionListener permissionListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, and the theme applied
        // before super.onCreate so the first inflation uses it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTheme(R.style.SyteDor_Theme);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        super.onCreate(savedInstanceState);

        fragList = new ArrayList<>();

        // Called for its side effect; the returned instance is not kept.
        LocaleController.getInstance();

        FixedFrameLayout layout = new FixedFrameLayout(this);
        layout.setFitsSystemWindows(true);
        layout.setBackgroundColor(Color.WHITE);
        // Every fragment transaction in this class targets this id, so it must be set before init
        // runs.
        layout.setId(R.id.container);
        setContentView(layout);

        if (Build.VERSION.SDK_INT >= 21) {
            // A lookup result of 0 means the platform dimen was not found, and the stored height
            // is then left unchanged.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                UI.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }

        UI.checkDisplaySize(this, getResources().getConfiguration());
        // false lets init show the one-time rating dialog when the user is already logged in.
        init(false);

        // Each observer added here is removed again in onDestroy.
        AppCenter.getInstance().addObserver(this, AppCenter.callBack);
        AppCenter.getInstance().addObserver(this, AppCenter.addFragment);
        AppCenter.getInstance().addObserver(this, AppCenter.reInit);

        // The base screen is placed with replace and no back-stack entry while each pushed screen
        // gets one, so when the count drops back to 0 the activity closes instead of showing the
        // base screen alone.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int size = getFragmentManager().getBackStackEntryCount();
                if (size == 0) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static flag that is true only between onResume and onPause.
        Application.activityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.activityVisible = false;
    }

    /**
     * Rebuilds the container from scratch. fromLoginFragment is true for calls after a login
     * result or a reInit event and suppresses the rating dialog.
     */
    private void init(boolean fromLoginFragment) {
        Fragment current = getFragmentManager().findFragmentById(R.id.container);
        if (current != null) {
            // commitAllowingStateLoss is used here and below because init can run from
            // onActivityResult or an AppCenter event, possibly after the state was saved.
            getFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        if (VK.getInstance().isLogin()) {
            FragmentBase fragment = BaseFragment.newInstance();
            // Inserted at index 0 so parseIntent finds the base screen first even if older entries
            // remain in the list.
            fragList.add(0, new WeakReference<>(fragment));
            trans.replace(R.id.container, fragment);

            // The transaction is committed only at the end of this method and runs asynchronously,
            // so parsing is delayed 200 ms; parseIntent still retries if the fragment is not added
            // yet.
            UI.post(new Runnable() {
                @Override
                public void run() {
                    parseIntent(LaunchActivity.this.getIntent(), 0);
                }
            }, 200L);

            if (!fromLoginFragment && AppSettings.getInstance().getBoolean("go_play", true)) {
                String textvar = "Перейди в маркет и поставь плиз <b>оценку 5</b> приложению, <b>так ты очень мне поможешь</b> ;-)";

                VKOwner owner = VK.getInstance().getOwner(VK.getInstance().userId);

                // The flag is cleared before the dialog is shown, so it appears at most once even
                // if the button is never tapped.
                AppSettings.getInstance().setBoolean("go_play", false);
                AlertDialog.Builder dlg = new AlertDialog.Builder(LaunchActivity.this);
                dlg.setTitle("Привет");
                if (owner.isEmpty()) {
                    dlg.setMessage(Html.fromHtml(textvar));
                } else {
                    dlg.setMessage(Html.fromHtml(owner.name + " перейди в маркет и поставь плиз <b>оценку 5</b> приложению, <b>так ты очень мне поможешь</b> ;-)"));
                }

                dlg.setCancelable(false);
                dlg.setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final String appPackageName = LaunchActivity.this.getPackageName();
                                // If starting the market: URI throws, for example when no app
                                // handles that scheme, the store's web page is opened instead.
                                try {
                                    LaunchActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appPackageName)));
                                } catch (Throwable anfe) {
                                    LaunchActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                }

                                VKOwner owner = VK.getInstance().getOwner(VK.getInstance().userId);

                                String[] answers;
                                if (owner.isEmpty()) {
                                    answers = new String[] {
                                            "Люблю тебя <3",
                                            "Спасибо, люблю! <3",
                                            "Спасибо тебе! люблю тебя <3",
                                            "Уии, спасибочки, люблю тебя <3",
                                            "Спасибочки ты класс"
                                    };
                                } else {
                                    answers = new String[] {
                                            "Люблю тебя " + owner.name + " <3",
                                            owner.name + " спасибо, люблю! <3",
                                            "Спасибо тебе " + owner.name + " люблю тебя <3",
                                            "Уии, спасибочки " + owner.name + ", люблю тебя <3",
                                            "Спасибочки " + owner.name + " ты класс"
                                    };
                                }

                                // With five answers the bound passed is 4; Math.abs keeps it
                                // non-negative even for an empty array.
                                Toast.makeText(LaunchActivity.this, answers[Helper.rand(0, Math.abs(answers.length - 1))], Toast.LENGTH_LONG).show();
                            }
                        }
                ).show();
            }
        } else {
            // No intent parsing is scheduled in this branch.
            trans.replace(R.id.container, LoginFragment.newInstance());
        }
        trans.commitAllowingStateLoss();
    }

    /**
     * Routes an intent once the base screen is live. A call with attempt 0 gives att 1 and any
     * call reaching att 6 returns, so at most five checks run per intent.
     */
    private void parseIntent(Intent finalIntent, int attempt) {
        if (finalIntent == null) {
            return;
        }
        final Intent intent = finalIntent;
        final int att = attempt + 1;
        if (att > 5) {
            return;
        }
        if (finalIntent.getAction() == null) {
            return;
        }

        List<FragmentBase> frags = getFragments();

        // Right after init the BaseFragment may not be added yet and so is absent from
        // getFragments; the first retry waits for the container's next queue turn, later ones wait
        // 150 ms each.
        if (frags.size() == 0 || !(frags.get(0) instanceof BaseFragment)) {
            if (att == 1) {
                findViewById(R.id.container).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parseIntent(intent, att);
                        } catch (Throwable ignore) { }
                    }
                });
            } else {
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parseIntent(intent, att);
                        } catch (Throwable ignore) { }
                    }
                }, 150L);
            }
            return;
        }

        BaseFragment mainfrag = (BaseFragment) frags.get(0);
        String action = finalIntent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = finalIntent.getData();

        } else if("org.sytedor.messenger.open".equals(action)) {
            // Opens a chat for the peer_id extra, defaulting to the current user's id when the
            // extra is absent.
            int peerId = finalIntent.getIntExtra("peer_id", VK.getInstance().userId);
            onAddFragment(ChatFragment.newInstance(peerId, true));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent restarts the retry count at 0.
        parseIntent(intent, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppCenter.getInstance().removeObserver(this, AppCenter.callBack);
        AppCenter.getInstance().removeObserver(this, AppCenter.addFragment);
        AppCenter.getInstance().removeObserver(this, AppCenter.reInit);
    }

    @Override
    public void onAddFragment(FragmentBase fragment) {
        try {
            UI.hideKeyboard(getCurrentFocus());
            // add rather than replace keeps the screens below alive, and each push gets its own
            // back-stack entry so Back can pop it; any failure here is swallowed.
            getFragmentManager().beginTransaction().add(R.id.container, fragment).addToBackStack("").commitAllowingStateLoss();
            // Appended, so fragList order matches push order after the base entry.
            fragList.add(new WeakReference<FragmentBase>(fragment));
        } catch (Throwable throwable) { }
    }

    @Override
    public void onRemoveFragment(FragmentBase fragment) {
        try {
            UI.hideKeyboard(getCurrentFocus());
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            // WeakReference has no equals(), so match by referent
            for (int i = fragList.size() - 1; i >= 0; i--) {
                // Walking backwards lets entries be removed without skipping the next one, and
                // every entry holding this fragment is dropped.
                if (fragList.get(i).get() == fragment) {
                    fragList.remove(i);
                }
            }
        } catch (Throwable e) { }
    }

    /**
     * Builds a fresh list in fragList order of the fragments that are still reachable and
     * currently added.
     */
    public List<FragmentBase> getFragments() {
        List<FragmentBase> ret = new ArrayList<>();
        for (WeakReference<FragmentBase> ref : fragList) {
            FragmentBase fragmentBase = ref.get();
            if (fragmentBase != null && fragmentBase.isAdded()) {
                ret.add(fragmentBase);
            }
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        FragmentBase cur = (FragmentBase) getFragmentManager().findFragmentById(R.id.container);
        // A true return means the fragment did not consume Back and the activity should act.
        boolean ret = cur.onBackPressed();
        if (ret) {
            // Back-swipe screens close through their own finish when a back-stack entry exists;
            // otherwise the default handling pops the stack, and popping the last entry triggers
            // the finish listener from onCreate.
            if (cur.isBackSwipe() && getFragmentManager().getBackStackEntryCount() != 0) {
                cur.finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result carrying access_token is taken as a login regardless of requestCode; user_id
        // defaults to 0 when missing.
        if (data != null && data.hasExtra("access_token")) {
            final String token = data.getStringExtra("access_token");
            final int userId = data.getIntExtra("user_id", 0);
            VK.getInstance().setLogin(token, userId);
            init(true);

            // owner_id and user_id both receive the same id in the stored account row.
            MessagesController.getInstance().thread.postRunnable(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabaseFixed dao = null;
                    try {
                        dao = SQLiteDatabaseFixed.getInstance();
                        ContentValues values = new ContentValues();
                        values.put("access_token", token);
                        values.put("owner_id", userId);
                        values.put("user_id", userId);
                        dao.insertOrReplace("accounts", values);
                    } catch (Throwable e) { }
                    // The database is closed whether or not the insert threw, since the catch
                    // swallows the error first.
                    if (dao != null) {
                        dao.close();
                    }
                }
            });
        } else if (onActivityResult != null) {
            // false is passed for every non-login result, and the listener is cleared so a later
            // result cannot reach it.
            onActivityResult.onActivityResult(data, requestCode, false);
            onActivityResult = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        UI.checkDisplaySize(this, newConfig);
        UI.checkMaxThumbsWidth();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionListener != null) {
            // requestCode is not checked and only the first result counts; for the storage request
            // that is WRITE_EXTERNAL_STORAGE, the first of the three permissions asked for.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionListener.onPermissionResult(true);
            } else {
                permissionListener.onPermissionResult(false);
            }
            permissionListener = null;
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.callBack) {
            // args[0] selects the kind: for 1 the rest is Intent, request code, OnResultActivity;
            // otherwise permission name, PermissionListener.
            int type = (Integer) args[0];
            if (type == 1) {
                onActivityResult = (Helper.OnResultActivity) args[3];
                Intent intent = (Intent) args[1];
                int requestId = (Integer) args[2];
                startActivityForResult(intent, requestId);
            } else {
                // Stored before the request so onRequestPermissionsResult can report to it.
                permissionListener = (Helper.PermissionListener) args[2];

                // Before API 23 permissions are granted at install time, so the listener is
                // answered true at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    String needPerm = (String) args[1];

                    // A storage write request also asks for read access and MANAGE_DOCUMENTS in
                    // the same dialog.
                    if (needPerm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS}, 1);
                    } else {
                        requestPermissions(new String[]{needPerm}, 1);
                    }
                } else {
                    permissionListener.onPermissionResult(true);
                    permissionListener = null;
                }
            }
        } else if (id == AppCenter.addFragment) {
            onAddFragment((FragmentBase)args[0]);
        } else if (id == AppCenter.reInit) {
            // Rebuilds the screens without the rating dialog.
            init(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reset the fragment manager's "state saved" flag so later transactions don't fail
        try {
            super.onSaveInstanceState(outState);
            // Walks up to the first superclass whose simple name is Activity, reads its mFragments
            // field reflectively and invokes noteStateNotSaved on it; any failure, such as a
            // missing field or method, is swallowed after super has already saved the state.
            Class<?> clazz = getClass();

            while (!"Activity".equals(clazz.getSimpleName())) {
                clazz = clazz.getSuperclass();
            }

            Field field = clazz.getDeclaredField("mFragments");
            field.setAccessible(true);
            Object hostInstance = field.get(this);

            Class<?> classHost = hostInstance.getClass();
            Method method = classHost.getDeclaredMethod("noteStateNotSaved");
            method.invoke(hostInstance);
        } catch (Throwable ignored) { }
    }
}
