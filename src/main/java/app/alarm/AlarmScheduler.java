/*
 * Keeps one exact wake-up alarm that starts the flavor's player service, with the next fire time
 * and the on/off flag stored in AppSettings. setAlarmTime computes and stores the next fire time
 * from an hour, a minute and the weekday flags. scheduleAlarm hands that stored time to
 * AlarmManager. start, refresh and reschedule check exact-alarm permission, then chain these steps
 * after cancelling any earlier alarm. getTimeUntilText turns the stored time into a countdown or
 * weekday text.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;
import app.config.CountryConfig;
import app.settings.AppSettings;
import brivorio.miradiode.R;

public abstract class AlarmScheduler {

    public static void start(Context context){
        // canScheduleExactAlarms may itself switch the alarm off when permission has been
        // withdrawn.
        if(!canScheduleExactAlarms(context)) return;
        // Analytics is logged only on the off-to-on transition, so repeated starts log nothing.
        if(!AppSettings.getInstance().getAlarmaActiva(context)){
            AppSettings.getInstance().setAlarmaActiva(context, true);

            /* Analytics */
            Bundle bundle = new Bundle();
            bundle.putString("Accion", "Despertador Activado");
            Analytics.getInstance(context).logEvent("Usuario", bundle);
        }
        // start does not recompute the time: it re-registers whatever setAlarmTime last stored, so
        // callers must have stored a time first.
        cancelAlarm(context);
        scheduleAlarm(context);
    }

    public static void refresh(Context context, boolean forceStart){
        if(!canScheduleExactAlarms(context)) return;
        // Acts only when the alarm is on. A stored time in the past is recomputed through
        // reschedule, while forceStart re-registers a still-future time unchanged.
        if(AppSettings.getInstance().getAlarmaActiva(context)){
            if(isAlarmDue(context)){
                reschedule(context);
            } else if(forceStart){
                start(context);
            }
        }
    }

    public static void reschedule(Context context){
        if(!canScheduleExactAlarms(context)) return;
        // With all seven weekday flags off, the alarm is turned off and two package-local
        // broadcasts carrying the flavor are sent instead of rescheduling.
        if(noDaysSelected(context)){
            disable(context, true);
            Intent intent = new Intent("Activity.Despertador.Desactivar.Switch")
                    .setPackage(context.getPackageName())
                    .putExtra("App_Flavor", CountryConfig.getFlavor());
            context.sendBroadcast(intent);

            context.sendBroadcast(new Intent("Activity.Ocultar.Icono.Despertador")
                    .setPackage(context.getPackageName())
                    .putExtra("App_Flavor", CountryConfig.getFlavor()));
        } else {
            // Only the hour and minute of the stored time are kept; setAlarmTime recomputes the
            // date from now and the selected days.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(AppSettings.getInstance().getMilisCuandoSonara(context));
            setAlarmTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            start(context);
        }
    }

    public static void disable(Context context, boolean fromSwitch){
        if(AppSettings.getInstance().getAlarmaActiva(context)) {

            /* Analytics */
            Bundle bundle = new Bundle();
            bundle.putString("Accion", "Despertador Desactivado");
            Analytics.getInstance(context).logEvent("Usuario", bundle);
        }
        // The flag is cleared and the alarm cancelled even when it was already off; only the
        // analytics event depends on the previous state.
        AppSettings.getInstance().setAlarmaActiva(context, false);
        cancelAlarm(context);
    }

    /**
     * Steps forward from a around a 0..6 week until b is reached, counting steps; e.g. a=5, b=1
     * goes 6, 0, 1 and returns 3, and a==b returns 0. Both values are expected in 0..6.
     */
    public static int daysUntil(int a, int b) {
        int count = 0;
        while (a != b){
            a++;
            count++;
            if(a >= 7){
                a = 0;
            }
        }
        return count;
    }

    public static void cancelAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(createAlarmIntent(context));
        }
    }

    public static boolean canSchedule(Context context, String caller){
        return canScheduleExactAlarms(context);
    }

    /**
     * Below Android S this always returns true. On S and later it reads the system permission and,
     * as a side effect, disables an active alarm when the permission is denied.
     */
    public static boolean canScheduleExactAlarms(Context context){
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            boolean canSchedule = alarmManager.canScheduleExactAlarms();
            result = canSchedule;
            if(AppSettings.getInstance().getAlarmaActiva(context) && !canSchedule){
                disable(context, false);
            }
        }
        return result;
    }

    public static PendingIntent createAlarmIntent(Context context){
        // A fixed request code, action and target class give an equivalent PendingIntent on every
        // call, which is what lets cancelAlarm cancel the one scheduleAlarm registered.
        int requestCode = 0;
        PendingIntent pendingIntent;
        Intent intent = new Intent("Servicio.Action.Iniciar.Despertador", null, context, CountryConfig.getPlayerClass());

        intent.setPackage(context.getPackageName());
        // Android O and later start the player as a foreground service; FLAG_IMMUTABLE is added
        // from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            pendingIntent = PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    public static boolean noDaysSelected(Context context){
        // Exact string match on the seven comma-separated flags, so any other spacing or length
        // counts as having days selected.
        return AppSettings.getInstance().getDespertadorDiasEspecificos(context).equals("0,0,0,0,0,0,0");
    }

    public static void scheduleAlarm(Context context){
        long alarmMillis = AppSettings.getInstance().getMilisCuandoSonara(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (canScheduleExactAlarms(context) && alarmManager != null) {
            PendingIntent pendingIntent = createAlarmIntent(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // RTC_WAKEUP uses wall-clock time and wakes the device; the AllowWhileIdle variant
                // also fires during Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmMillis, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMillis, pendingIntent);
            }
        }
    }

    public static void setAlarmTime(Context context, int hour, int minute){
        // -1 for either field means no time is set, and the stored time is left unchanged.
        if (hour == -1 || minute == -1) return;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // Moves to tomorrow when the hour has already passed today. For the same hour, a minute
        // equal to or before now also rolls over, so requesting 14:30 at 14:30 schedules tomorrow.
        if (calendar.get(Calendar.HOUR_OF_DAY) < Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        if (calendar.get(Calendar.HOUR_OF_DAY) == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) &&
                calendar.get(Calendar.MINUTE) <= Calendar.getInstance().get(Calendar.MINUTE))
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        Integer[] alarmDays = getSelectedDays(context);
        ArrayList<Integer> alarmDaysList = new ArrayList<>(Arrays.asList(alarmDays));
        // The weekday is that of the candidate date, which may already be tomorrow.
        int currentDay = toWeekdayIndex(calendar.get(Calendar.DAY_OF_WEEK));

        if(alarmDaysList.size() > 0){
            // Starts at 6, the largest possible gap, and keeps the smallest distance to any
            // selected day. E.g. candidate Saturday (5) with Monday (0) and Thursday (3) selected
            // gives distances 2 and 5, so two days are added.
            int daysUntil = 6;
            for (Integer alarmDay : alarmDaysList) {
                int distance = daysUntil(currentDay, alarmDay);
                if(distance < daysUntil) daysUntil = distance;
            }
            // Calendar is lenient by default, so a day-of-year past the year's end rolls into the
            // next year.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + daysUntil);
        }
        AppSettings.getInstance().setMilisCuandoSonara(context, calendar.getTimeInMillis());
    }

    public static boolean isAlarmDue(Context context){
        // Due means the alarm is on and its stored time is already in the past.
        return AppSettings.getInstance().getAlarmaActiva(context)
                && AppSettings.getInstance().getMilisCuandoSonara(context) < Calendar.getInstance().getTimeInMillis();
    }

    public static List getWeekdayNames(Context context){
        return Arrays.asList(context.getResources().getStringArray(R.array.diasSemana));
    }

    public static Integer[] getSelectedDays(Context context){
        // Flags index Monday as 0 through Sunday as 6 and must have at least seven entries; e.g.
        // "1,0,0,1,0,0,0" yields [0, 3].
        String[] flags = AppSettings.getInstance().getDespertadorDiasEspecificos(context).split(",");
        ArrayList<Integer> selected = new ArrayList<>();
        for(int i = 0; i < 7; i ++) if(flags[i].equals("1")) selected.add(i);
        Integer[] days = new Integer[selected.size()];
        for(int i = 0; i < days.length; i ++) days[i] = selected.get(i);
        return days;
    }

    public static int toWeekdayIndex(int dayOfWeek){
        // Maps Calendar's Sunday=1..Saturday=7 onto Monday=0..Sunday=6; any other input is
        // returned unchanged.
        switch (dayOfWeek){
            case Calendar.MONDAY: dayOfWeek = 0; break;
            case Calendar.TUESDAY: dayOfWeek = 1; break;
            case Calendar.WEDNESDAY: dayOfWeek = 2; break;
            case Calendar.THURSDAY: dayOfWeek = 3; break;
            case Calendar.FRIDAY: dayOfWeek = 4; break;
            case Calendar.SATURDAY: dayOfWeek = 5; break;
            case Calendar.SUNDAY: dayOfWeek = 6; break;
        }
        return dayOfWeek;
    }

    public static String getTimeUntilText(Context context){
        Calendar now = Calendar.getInstance();
        long alarmMillis = AppSettings.getInstance().getMilisCuandoSonara(context);
        long timeUntil = alarmMillis - now.getTimeInMillis();
        Calendar alarmCal;

        // At 24 hours or more the text names the weekday and HH:mm; below that it counts down in
        // hours and minutes.
        if(TimeUnit.MILLISECONDS.toHours(timeUntil) >= 24){
            alarmCal = Calendar.getInstance();
            alarmCal.setTimeInMillis(alarmMillis);
            int dayOfWeek = toWeekdayIndex(alarmCal.get(Calendar.DAY_OF_WEEK));

            // Indices 5 and 6 (Saturday, Sunday) pick the weekend wording.
            String day = (dayOfWeek == 5 || dayOfWeek == 6) ?
                    context.getResources().getString(R.string.miRadioSeIniciaraFinDeSemana) :
                    context.getResources().getString(R.string.miRadioSeIniciaraEntreSemana);

            day = day + getWeekdayNames(context).get(dayOfWeek)
                    + context.getResources().getString(R.string.txtA_Las)
                    + String.format(Locale.US, "%02d", alarmCal.get(Calendar.HOUR_OF_DAY)) + ":"
                    + String.format(Locale.US, "%02d", alarmCal.get(Calendar.MINUTE));

            return day;

        } else {
            // The truncated remainder is rounded up by adding 1, so 30 seconds left reads as 1
            // minute. Reaching 60 carries into the hours; e.g. 1h59m30s gives 59+1=60, so h
            // becomes 2 and minutes 0.
            int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(timeUntil) % 60) + 1;
            long h = TimeUnit.MILLISECONDS.toHours(timeUntil);
            if(minutes == 60){
                h ++;
                minutes = 0;
            }

            String hour = context.getResources().getString(R.string.txtSeIniciaraDentroDe);

            if(h > 0){
                hour = hour + h;
                // Singular or plural hour suffix, using the "and" variant when a minute count
                // follows.
                if(h == 1){
                    if(minutes == 0){
                        hour = hour + context.getResources().getString(R.string.txtHora);
                    } else {
                        hour = hour + context.getResources().getString(R.string.txtHoraY);
                    }
                } else {
                    if(minutes == 0){
                        hour = hour + context.getResources().getString(R.string.txtHoras);
                    } else {
                        hour = hour + context.getResources().getString(R.string.txtHorasY);
                    }
                }
                if(minutes > 0){
                    hour = hour + minutes;
                    if(minutes == 1){
                        hour = hour + context.getResources().getString(R.string.txtMinuto);
                    } else {
                        hour = hour + context.getResources().getString(R.string.txtMinutos);
                    }
                }

            } else {
                // Under one hour only minutes are shown, at least 1 because of the rounding above.
                hour = hour + minutes;
                if(minutes == 1){
                    hour = hour + context.getResources().getString(R.string.txtMinuto);
                } else {
                    hour = hour + context.getResources().getString(R.string.txtMinutos);
                }
            }
            return hour;
        }
    }

}
