/*
 * Builds and posts the app's notifications from state kept on the instance: setters store the
 * text, channel, id, progress, flags and service, and showNotification or
 * showForegroundNotification reads those fields when building. On Android 8 and later the platform
 * Notification.Builder is used with a channel; below that, NotificationCompat is used.
 * createChannel registers the channel described by channelId, channelName and channelDescription.
 * showForegroundNotification overwrites those fields for each type on Android 8 and later, so a
 * later showNotification on the same instance uses that channel. Every routine records a
 * checkpoint string cp and hands any exception to logger.sendErrorReport with it instead of
 * throwing.
 */
package ru.NorneNia.AutoStatic.App;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class NotificationHelper {

    /**
     * Used for system services, for resources and as the owner of every PendingIntent.
     */
    private Context context;
    private AutoStaticData logger;
    private AppSignatureHelper stringTable;
    /**
     * Prefix of the routine tags sent with error reports. It is assigned at the end of the
     * constructor, after the constructor's own createChannel call.
     */
    private String logTag;

    /**
     * Starts as "channel_all". The value "channel_all_settings" makes createChannel build a
     * minimum-importance channel with no sound.
     */
    private String channelId;
    private String channelName;
    private String channelDescription;
    private String contentTitle;  // Заголовок
    private String contentText;   // Текст уведомления
    private String ticker;        // Текст уведомления в стутусбаре
    /**
     * Stays -1 until it is set. In showNotification it is both the notify id and the PendingIntent
     * request code, and it also picks the tap target.
     */
    private int notificationId;
    /**
     * Applied only by showNotification; showForegroundNotification always makes its notification
     * ongoing.
     */
    private Boolean ongoing;
    /**
     * Only when this is set does showForegroundNotification call startForeground.
     */
    private Service service;    // экземпляр сервиса, точнее для его отображения
    private boolean showProgress;
    /**
     * Shown against a fixed maximum of 100.
     */
    private int progress;
    /**
     * Read only by showForegroundNotification.
     */
    private boolean silent;    // признак уведомления без звука
    private Resources resources;

    /**
     * Every field gets a default first, so the object is usable even if a resource lookup below
     * throws. cp then names the step that failed, for example "3" for channel setup.
     */
    public NotificationHelper(Context applicationContext) {

        String cp = "";

        channelId = "";
        channelName = "";
        channelDescription = "";
        contentTitle = "";
        contentText = "";
        ticker = "";
        notificationId = -1;
        ongoing = false;

        service = null;

        showProgress = false;
        progress = 0;

        silent = false;

        try {
            cp = "1";
            context = applicationContext;
            cp = "2";
            logger = new AutoStaticData(context);
            stringTable = new AppSignatureHelper(context);
            resources = context.getResources();

            cp = "3";
            channelId = "channel_all";
            channelName = resources.getString(R.string.channel_name_all);
            channelDescription = resources.getString(R.string.channel_description_all);
            // Registers the default "channel_all" channel right away.
            createChannel();

            cp = "4";
            contentTitle = resources.getString(R.string.app_name);
            ticker = resources.getString(R.string.app_name);

            cp = "5";
            logTag = stringTable.decodeEntry(147);

        } catch (Exception e) {
            logger.sendErrorReport("001", cp, e);
        }
    }

    @TargetApi(26)
    public void createChannel() {

        // Registers the group "channel_group_name" and then a channel built from the current
        // channelId, name and description. It returns early below API 26 or when there is no
        // NotificationManager. For an id that already exists, the platform keeps user-controlled
        // settings such as importance and updates only the name and description.
        String cp = null;
        String routineTag = logTag + stringTable.decodeEntry(371);

        try {
            cp = "1";
            if (!AppUtils.isOreoOrLater()) {
                return;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            cp = "2";
            if (notificationManager == null) {
                return;
            }

            NotificationChannelGroup channelGroup = new NotificationChannelGroup("channel_group_name", resources.getString(R.string.app_name));
            notificationManager.createNotificationChannelGroup(channelGroup);

            cp = "3";
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            cp = "4";

            cp = "5";
            // Канал для настроечных настроечных сообщений
            if( "channel_all_settings".equals( channelId ) ){
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setSound(null, null);

            }
            else {
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                channel.enableLights(true);
            }
            channel.setDescription(channelDescription);
            // Must match the group id created above, or the platform rejects the channel.
            channel.setGroup("channel_group_name" );
            cp = "7";
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            logger.sendErrorReport(routineTag, cp, e);
        }
    }

    /**
     * Установка идентификатора текущего уведомления
     * @param id
     */
    public void setNotificationId(int id) {
        notificationId = id;
    }

    /**
     * Установка экземпляра сервиса
     * @param serviceInstance
     */
    public void setService(Service serviceInstance) {
        service = serviceInstance;
    }

    /**
     * Установка признака постоянного уведомления
     * @param flagValue
     */
    public void setOngoing2( Boolean flagValue ){
        ongoing = flagValue;
    }

    /**
     * Установка свойств канала для текущего уведомления
     * @param id Идентификатор канала
     * @param name Имя канала
     * @param description Описание канала
     */
    public void setChannel( String id, String name, String description ){
        // Only stores the values. The channel is registered by the next createChannel call, which
        // showNotification makes itself.
        channelId = id;
        channelName = name;
        channelDescription = description;
    }

    /**
     * Показываем уведомление пользователю
     */
    @TargetApi(26)
    public void showNotification() {

        // Posts a regular notification under notificationId using contentTitle, contentText,
        // ticker, ongoing and progress. On API 24–25 it first posts a group summary. The silent
        // flag is not consulted here; DEFAULT_ALL is always applied.
        String cp = null;
        String routineTag = logTag + stringTable.decodeEntry(370);

        try {

            cp = "1";

            cp = "2";
            Notification notification;
            Boolean isNougat = false;
            // True only on API 24 and 25, the range between the Nougat and Oreo checks.
            if( AppUtils.isNougatOrLater() && !AppUtils.isOreoOrLater() )
                isNougat = true;

            cp = "2.1";
            // Создаем канал уведомлений
            createChannel();

            cp = "2.2";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            cp = "3";
            Intent intent;
            // Tap target by id: 20001 opens ActivityDialogs with extra 214 under the decoded key;
            // 20000 or -1 get an empty Intent; any other id, such as 5, opens ActivityApp.
            if ( notificationId == 20001 ) {
                cp = "3.1";
                String dialogsKey = stringTable.decodeEntry( 270 );
                cp = "3.2";
                // это обновление версии, извещаем пользователя о таком безобразии
                intent = new Intent(context, ActivityDialogs.class);
                intent.putExtra(dialogsKey, 214);
            }
            else {
                cp = "3.3";
                if( notificationId != 20000 && notificationId != -1 ) {
                    // все будет проходить через активити программы
                    intent = new Intent(context, ActivityApp.class);
                }
                else
                    intent = new Intent();
            }

            cp = "3.4";
            // Привязываем intent с помощью PendingIntent к нотификации
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            cp = "4";
            if ( isNougat ) {

                /*
                Уведомление-описатель
                 */
                cp = "4.2";
                // A summary posted under the fixed id -100. Its group key is app_name, which is
                // the same key the child sets below, so the two are shown as one group.
                NotificationCompat.Builder vNoticeBuilder = new NotificationCompat.Builder( context );
                vNoticeBuilder.setSubText(resources.getString( R.string.StrPlanMents ) );
                vNoticeBuilder.setGroup( resources.getString(R.string.app_name ) );
                vNoticeBuilder.setAutoCancel( true );
                vNoticeBuilder.setGroupSummary( true );

                cp = "4.3";
                // Иконка уведомления
                if (AppUtils.isLollipopOrLater()) {
                    vNoticeBuilder.setSmallIcon(R.drawable.ic_transparent);
                } else {
                    vNoticeBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
                }

                cp = "4.4";
                notification = vNoticeBuilder.build();


                cp = "5.2";
                // Отображаем группу как единое сообщение
                if( notificationManager != null )
                    notificationManager.notify( -100, notification );
            }

            cp = "6";
            if ( AppUtils.isOreoOrLater() ) {

                cp = "6.1";
                // channelId must name a registered channel; the createChannel call above ensures
                // that for the current fields.
                Notification.Builder builder =
                    new Notification.Builder(context, channelId)
                        .setContentTitle( contentTitle )
                        .setContentText( contentText )
                        .setStyle( new Notification.BigTextStyle().bigText(contentText) )
                        .setTicker(ticker)
                        .setOnlyAlertOnce( true )
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setLargeIcon( BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon( R.drawable.ic_transparent )
                        .setGroupAlertBehavior( Notification.GROUP_ALERT_SUMMARY );
                cp = "6.3";
                // ongoing is a Boolean and is unboxed here.
                if( ongoing )
                    builder.setOngoing(true);

                cp = "6.3.1";
                // A determinate bar from 0 to 100: setProgress(40) shows 40 of 100, while
                // setProgress(0) leaves showProgress false and no bar.
                if (showProgress)
                    builder.setProgress(100, progress, false);

                cp = "6.4";
                notification = builder.build();
            }
            else {
                cp = "6.5";
                NotificationCompat.Builder builder = new NotificationCompat.Builder( context );

                builder.setContentTitle( contentTitle );
                builder.setContentText( contentText );

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText( contentText );
                builder.setStyle(style);

                builder.setTicker( ticker );  //для версий ниже 5.0 дублируемый текст
                builder.setOnlyAlertOnce( true );
                builder.setContentIntent( pendingIntent );
                builder.setWhen( System.currentTimeMillis() );
                builder.setLargeIcon( BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round) );
                builder.setAutoCancel( true );
                // DEFAULT_ALL turns on the default sound, vibration and lights for this
                // notification.
                builder.setDefaults(  Notification.DEFAULT_ALL );

                cp = "6.6";
                if (AppUtils.isLollipopOrLater()) {
                    builder.setSmallIcon(R.drawable.ic_transparent);
                } else {
                    builder.setSmallIcon(R.mipmap.ic_launcher_round);
                }

                cp = "6.8";
                // Для Nougat создадим основное и дочернее уведомления
                if( isNougat )
                    builder.setGroup( resources.getString(R.string.app_name ) );

                cp = "6.9";
                if( ongoing )
                    builder.setOngoing(true);

                cp = "6.10";
                if (showProgress)
                    builder.setProgress(100, progress, false);

                cp = "6.11";
                notification = builder.build();
            }

            cp = "6.12";
            // Posting again with the same id replaces the earlier notification instead of adding
            // another one.
            if( notificationManager != null )
                notificationManager.notify(notificationId, notification);

        } catch (Exception e) {
            logger.sendErrorReport(routineTag, cp, e);
        }

    }

    /**
     * Only changes how showForegroundNotification sets sound and vibration.
     */
    public void setSilent( Boolean flagValue ){
        silent = flagValue;
    }

    /**
     * Текст уведомления
     * @param title
     * @param text
     * @param tics
     */
    public void setText( String title, String text, String tics ){
        contentTitle = title;
        contentText = text;
        ticker = tics;
    }

    /**
     * Отображение прогресса
     */
    public void setProgress( int value ) {
        progress = value;
        // Zero or a negative value hides the bar, but the value is still stored.
        showProgress = value > 0;
    }

    /**
     * Показываем уведомление пользователю
     */
    @TargetApi(26)
    public void showForegroundNotification( int type ) {

        // Builds the persistent notification for a foreground service. type 1 is file saving (id
        // 20000), 2 is the vehicle timer (id 20003), 3 and 4 are settings (ids 20002 and 20004);
        // any other type returns without building anything. The notification is ongoing and not
        // auto-cancelled, and it is handed to service.startForeground.
        String cp = "4.2";
        String channelLogTag = "";
        // This tag starts with a newline and "[" before logTag, unlike the tags of the other
        // routines.
        String errorTag = "\n[" + logTag + stringTable.decodeEntry( 369 );

        try {

            cp = "1";
            cp = "1.2";
            // The same decoded extra key as in showNotification, used to tell ActivityDialogs
            // which dialog to show.
            String homeKey = stringTable.decodeEntry( 270 );
            String confirmTitle = "";
            String confirmText = "";
            String description = "";
            String actionTitle = "";
            Notification.Action mAction = null;
            NotificationCompat.Action mActionCompat = null;
            Boolean timer = false;
            PendingIntent intent = null;
            int id = -1;
            String name = "";

            cp = "2";
            // Worked case, type 2: id 20003, channel "channel_show_moto", text moto_start plus the
            // "Машина" setting, a running chronometer and a stop action that opens ActivityDialogs
            // with 225.
            switch ( type ){
                case 1:
                    // Сохранение файла
                    cp = "2.1";
                    id = 20000;
                    channelLogTag = "channel_file_save";
                    name = resources.getString(R.string.channel_name_saved);
                    description = resources.getString(R.string.channel_description_saved);
                    confirmTitle = resources.getString(R.string.export_title);
                    confirmText = resources.getString(R.string.ProcSaveFile);
                    cp = "2.2";
                    Intent saveIntent = new Intent();
                    intent = PendingIntent.getActivity(context, id, saveIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    cp = "2.2";
                    break;
                case 2:
                    // Машина
                    cp = "3.1";
                    String motoName = logger.getSettingText("Машина");
                    cp = "3.2";
                    id = 20003;
                    channelLogTag = "channel_show_moto";
                    name = resources.getString(R.string.channel_name_moto);
                    description = resources.getString(R.string.channel_description_moto);
                    confirmTitle = resources.getString(R.string.moto_title);
                    // The text is the moto_start string, a space, then the stored setting value.
                    confirmText = resources.getString(R.string.moto_start ) + " " + motoName;
                    cp = "3.3";
                    Intent motoIntent = new Intent();
                    intent = PendingIntent.getActivity(context, id, motoIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    cp = "3.4";
                    // Makes the builder show an elapsed-time counter instead of a fixed timestamp.
                    timer = true;
                    Intent confirmIntent = new Intent(context, ActivityDialogs.class);
                    confirmIntent.putExtra( homeKey, 225 );
                    // This reuses request code id, but the intent targets a different component,
                    // so it does not collide with the content intent above. An equal existing
                    // PendingIntent is reused unchanged.
                    PendingIntent motoMachineIntent = PendingIntent.getActivity(context, id, confirmIntent, PendingIntent.FLAG_IMMUTABLE);
                    // The action is built for whichever builder will be used, since
                    // Notification.Action and NotificationCompat.Action are not interchangeable.
                    if( AppUtils.isOreoOrLater() ) {
                        cp = "3.5";
                        actionTitle = resources.getString(R.string.moto_stop);
                        mAction = new Notification.Action(R.drawable.timer_stop, actionTitle, motoMachineIntent);
                    }
                    else {
                        cp = "3.6";
                        actionTitle = resources.getString(R.string.moto_stop);
                        mActionCompat = new NotificationCompat.Action(R.drawable.timer_stop, actionTitle, motoMachineIntent);
                    }
                    break;
                case 3:
                case 4:
                    // Это настроечное сообщение
                    cp = "4.1";
                    id = 20004;
                    // Both types share the settings channel and differ only in id: 3 gives 20002
                    // and 4 keeps 20004. confirmText stays empty for both.
                    if( type == 3 )
                        id = 20002;
                    channelLogTag = "channel_all_settings";
                    name = resources.getString(R.string.channel_name_settings);
                    description = resources.getString(R.string.channel_description_settings);
                    confirmTitle = resources.getString(R.string.channel_settings_title);
                    cp = "4.2";
                    Intent settingsIntent = new Intent();
                    intent = PendingIntent.getActivity(context, id, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    break;
                default:
                    break;
            }

            cp = "5";
            // intent is still null only when the type matched no case, so nothing is shown.
            if( intent == null )
                return;

            Notification notification = null;

            cp = "6";
            if ( AppUtils.isOreoOrLater() ) {
                cp = "7";
                // сначала создаем канал
                setChannel( channelLogTag, name, description );
                createChannel();
                cp = "7.3";
                // задаем настройки уведомления
                Notification.Builder builder =
                    new Notification.Builder(context, channelId)
                        .setContentTitle(confirmTitle)
                        .setContentText(confirmText)
                        .setTicker(resources.getString(R.string.app_name))
                        .setSmallIcon( R.drawable.ic_transparent)
                        // отображаем постоянно, удаляем только с помощью приложения
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setLargeIcon(BitmapFactory.decodeResource( resources, R.mipmap.ic_launcher_round ) )
                        // полный текст в уведомлении
                        .setContentIntent(intent).setStyle(new Notification.BigTextStyle().bigText(confirmText));

                cp = "7.4";
                // With the timer the counter replaces the timestamp; otherwise the current time is
                // shown.
                if( timer )
                    builder.setUsesChronometer(true);
                else
                    builder.setWhen(System.currentTimeMillis());

                cp = "7.5";
                if( mAction != null )
                    builder.addAction( mAction );

                cp = "7.6";
                // silent clears sound and vibration; otherwise DEFAULT_ALL applies sound,
                // vibration and lights.
                if( silent )
                    builder.setSound(null).setVibrate( null );
                else
                    builder.setDefaults(Notification.DEFAULT_ALL);

                cp = "7.7";
                notification = builder.build();
            }
            else {
                cp = "8.1";
                NotificationCompat.Builder builder = new NotificationCompat.Builder( context );

                builder.setContentTitle( confirmTitle );
                builder.setContentText( confirmText );

                builder.setTicker( resources.getString(R.string.app_name) );

                builder.setOngoing( true );

                builder.setAutoCancel( false );
                builder.setLargeIcon( BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round) );
                builder.setContentIntent( intent );

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText( confirmText );
                builder.setStyle( style );

                cp = "8.2";
                if( timer )
                    builder.setUsesChronometer(true);  // показывает счетчик
                else
                    builder.setWhen( System.currentTimeMillis() );

                cp = "8.3";
                if( AppUtils.isLollipopOrLater() )
                    builder.setSmallIcon(R.drawable.ic_transparent);
                else
                    builder.setSmallIcon(R.mipmap.ic_launcher_round);

                cp = "8.4";
                if( mActionCompat != null )
                    builder.addAction( mActionCompat );

                cp = "8.5";
                // Sound and vibration are cleared explicitly, which has the same effect as the
                // branch for Android 8 and later.
                if( silent ) {
                    builder.setSound( (Uri)null );
                    builder.setVibrate( (long[])null );
                }
                else
                    builder.setDefaults(  Notification.DEFAULT_ALL );

                cp = "8.6";
                notification = builder.build();
            }

            cp = "9";
            // The foreground id is the one picked in the switch, for example 20003 for type 2.
            // Without a service, the notification is built but never shown.
            if( notification != null && service != null )
                service.startForeground(id, notification);

        } catch (Exception e) {
            // Failures are reported with the last checkpoint, so "3.5" points to building the stop
            // action on Android 8 and later.
            logger.sendErrorReport( errorTag, cp, e );
        }
    }

}
