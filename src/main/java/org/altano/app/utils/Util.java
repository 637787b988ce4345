/*
 * Static helpers shared across the app. It checks connectivity, shows toasts and builds the
 * loading dialog. It creates the Twilio chat client once a token is stored, and builds a readable
 * summary of the saved search filters. It stores the current user in SnappyDB under the "userData"
 * key, which setUserData and getUserData both use. It also does date-of-birth parsing and age
 * math. One shared "M/d/yyyy" date format is used both to parse and to format birth dates, so the
 * two stay consistent.
 */
package org.altano.app.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.snappydb.DB;
import com.snappydb.SnappydbException;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChatClient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.models.User;

import static java.util.Calendar.DATE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class Util {

    /**
     * Format with month and day without leading zeros, e.g. "7/4/1990"; it is used by getAge and
     * getFormattedDateOfBirth alike.
     */
    private static DateFormat dateOfBirthDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());


    /**
     * Returns false when the connectivity service or an active network is unavailable; a network
     * that is still connecting also gives false, since only the CONNECTED state counts.
     */
    public static boolean isConnectingToInternet(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                return info.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return false;
    }

    /**
     * Any exception while creating or showing the toast is dropped, so callers need not guard this
     * call.
     */
    public static void showToastMsg(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Creates a client only when none is held and a non-empty "twilioAccessToken" is stored; only
     * the success callback stores the client in AppController, so if creation does not succeed
     * nothing is kept and a later call tries again.
     */
    public static void initTwilioChatClient(Context context){
        if(AppController.getInstance().getChatClient() == null && Utilities.getInstance(context).getStringPreferences("twilioAccessToken") != null && !Utilities.getInstance(context).getStringPreferences("twilioAccessToken").equalsIgnoreCase("")){
            ChatClient.Properties properties = new ChatClient.Properties.Builder().setRegion("us1").createProperties();
            ChatClient.create(context.getApplicationContext(), Utilities.getInstance(context).getStringPreferences("twilioAccessToken"), properties,
                    new CallbackListener<ChatClient>() {
                        @Override
                        public void onSuccess(ChatClient chatClient) {
                            AppController.getInstance().setChatClient(chatClient);
                        }
                    });
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Builds a full-screen, untitled dialog with a transparent window background around the
     * progress_dialog layout; it is returned unshown, so the caller must call show() and dismiss
     * it later.
     */
    public static Dialog loadingDialog(Context mCOntext){
        final Dialog dialog = new Dialog(mCOntext, android.R.style.Theme_Black_NoTitleBar);
        LayoutInflater inflater = LayoutInflater.from(mCOntext);
        View v = inflater.inflate(R.layout.progress_dialog, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(v);
        return dialog;
    }

    /**
     * Reads eleven saved filter preferences in fixed order, joins the non-empty ones as labelled
     * parts, stores the result under "filterResult" and returns it.
     */
    public static String filterString(Context mCOntext){
        String memberTypeFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterMemberType");
        String serviceFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterService");
        String veteranFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterVeteran");


        String MOSFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterMos");

        String distanceFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterDistance");
        String ageFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterAge");

        String genderFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterGender");
        String componentFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterComponent");

        String academyFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterAcademy");
        String graduatingClassFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterGraduatingClass");
        String rotcProgramFilter = Utilities.getInstance(mCOntext).getStringPreferences("filterROTCProgram");

        // Each non-empty filter adds "Label: value | "; an empty one adds nothing.
        String filter = (!memberTypeFilter.equals("") ? "Member Type: " + memberTypeFilter + " | " : memberTypeFilter);
        filter = filter + (!serviceFilter.equals("") ? "Service: " + serviceFilter + " | " : serviceFilter);
        filter = filter + (!veteranFilter.equals("") ? "Veteran: " + veteranFilter + " | " : veteranFilter);
        filter = filter + (!MOSFilter.equals("") ? "MOS: " + MOSFilter + " | " : MOSFilter);
        filter = filter + (!distanceFilter.equals("") ? "Distance: " + distanceFilter + " | " : distanceFilter);
        filter = filter + (!ageFilter.equals("") ? "Age: " + ageFilter + " | " : ageFilter);
        filter = filter + (!genderFilter.equals("") ? "Gender: " + genderFilter + " | " : genderFilter);
        filter = filter + (!componentFilter.equals("") ? "Component: " + componentFilter + " | " : componentFilter);
        filter = filter + (!academyFilter.equals("") ? "Academy: " + academyFilter + " | " : academyFilter);
        filter = filter + (!graduatingClassFilter.equals("") ? "Graduating Class: " + graduatingClassFilter + " | " : graduatingClassFilter);
        // ROTC Program is appended last without a separator, so only earlier entries can leave a
        // trailing " | ".
        filter = filter + (!rotcProgramFilter.equals("") ? "ROTC Program: " + rotcProgramFilter: rotcProgramFilter);
        // Example: only member type "Veteran" and gender "Male" set gives "Member Type: Veteran |
        // Gender: Male | ", trimmed here to "Member Type: Veteran | Gender: Male"; with no filters
        // the result is "".
        if (filter.endsWith(" | ")){
            filter = filter.substring(0, filter.length()-3);
        }


        Utilities.getInstance(mCOntext).saveStringPreferences("filterResult",filter);

        return filter;
    }

    /**
     * Always deletes the stored entry first, so passing null clears the user and a non-null user
     * replaces it; storage errors are printed, not thrown, and the argument is returned unchanged.
     */
    public static User setUserData(User user) {
        DB db = AppController.getSnappyInstance();
        try {
            db.del("userData");
            if (user != null) {
                db.put("userData", user);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Returns null both when no user is stored and when reading fails.
     */
    public static User getUserData() {
        User user = null;
        DB db = AppController.getSnappyInstance();
        try {
            if (db.exists("userData"))
                user = db.getObject("userData", User.class);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Lowercases everything, then uppercases the first letter at the start and after each space;
     * e.g. "mARY-jane o'neil" becomes "Mary-jane O'neil", and in "1st place" the digit does not
     * reset the flag, giving "1St Place".
     */
    public static String capitalizeAllWords(String str)
    {
        StringBuilder builder = new StringBuilder();
        boolean isNext = true;
        for(char c: str.toLowerCase().toCharArray())
        {
            if (Character.isLetter(c) && isNext)
            {
                c = Character.toUpperCase(c);
                isNext = false;
            }
            else if(c==' ')
                isNext = true;
            builder.append(c);
        }
        return builder.toString();
    }

    @Nullable
    public static Integer getAge(@NonNull User user) {
        return getAge(user.getDateOfBirth());
    }

    /**
     * Returns null for null, empty or unparseable input; otherwise full years from the parsed
     * birth date to now.
     */
    @Nullable
    public static Integer getAge(@Nullable String dateOfBirth) {

        if (dateOfBirth != null && !dateOfBirth.isEmpty()) {
            try {
                Date dob = dateOfBirthDateFormat.parse(dateOfBirth);
                Date now = new Date();
                return Util.getDiffYears(dob, now);
            } catch (ParseException e) {
                // an unparseable date gives no age
            }
        }
        return null;
    }

    /**
     * A null parameter becomes an empty text/plain body instead of a null body.
     */
    public static RequestBody createTextPlainRequestParams(@Nullable String parameter) {
        MediaType mediaType = MediaType.parse("text/plain");
        if (parameter != null) {
            return RequestBody.create(mediaType, parameter);
        }
        return RequestBody.create(mediaType, "");
    }

    public static String getFormattedDateOfBirth(Date date){
        return dateOfBirthDateFormat.format(date);
    }

    /**
     * Subtracts calendar years, then takes one off if the later date has not yet reached the
     * earlier date's month and day; e.g. born 20 May 2000, on 10 March 2024: 24 - 1 = 23.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(YEAR) - a.get(YEAR);
        if (a.get(MONTH) > b.get(MONTH) ||
                (a.get(MONTH) == b.get(MONTH) && a.get(DATE) > b.get(DATE))) {
            diff--;
        }
        return diff;
    }

    @SuppressLint("SimpleDateFormat")
    private static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);
        return cal;
    }
}
