package ru.NorneNia.AutoStatic.App;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ru.NorneNia.AutoStatic.App.items.ValueListener;
import ru.NorneNia.AutoStatic.R;

//Создаем класс, который будет заниматься отправкой сообщений
public class MailSender {

    //============= Configuration =============

    private String username = "";  //Ваш логин в почте на mail.ru
    private String password = "";  //Ваш пароль
    private String senderName = "";

    //инициализация ссылки на интерфейс, который реализует callback
    private ValueListener callback;

    //внутренний класс, который будет заниматься отправкой сообщений
    private class SendMailTask extends AsyncTask<Message, Void, Void> {

        //код результата и сообщение о результате отправки
        private int resultCode = 1;
        /**
         * This initialiser reads context when the task is constructed, so context must be set
         * first. send assigns it before creating the task.
         */
        private String resultMessage = context.getResources().getString(R.string.StrMes_mess_ok);

        @Override
        protected Void doInBackground(Message... messages) {
            try {
                // Only the first message passed to execute is sent.
                Transport.send(messages[0]);
                resultCode = 1;
            } catch (Exception e) {
                // The result code is 1 for success and 0 for failure. On failure the message holds
                // the exception text instead of the success string.
                resultCode = 0;
                resultMessage = e.toString();
            }
            //функция Transport.send() требует ожидания в отдельном потоке
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Отправка завершена(в т.ч. и с ошибкой), уведомляем пользователя
            //если интерфейс был задан, с помощью него возвращаем код  результата отправки,
            // а также сообщение о результате, которое получили от сервера
            if (callback != null)
                callback.onValueSet(resultCode, resultMessage);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            //вызывается перед запуском задачи
            super.onPreExecute();
        }
    }

    //конструктор, параметр - реализация интерфейса ValueListener
    public MailSender(ValueListener callback) {
        this.callback = callback;
    }

    AutoStaticData logger;
    Context context;

    //Строим письмо
    private Message buildMessage(String mailto, String subject, String messageBody, Session mailSession)
            throws UnsupportedEncodingException, MessagingException {
        MimeMessage message = new MimeMessage(mailSession);
        // The login name is also the From address.
        message.setFrom(new InternetAddress(username, senderName));
        //TO - общий адрес, CC - копия, BCC - скрытая копия;
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(mailto, mailto));
        //Можно указать тему и тело сообщения:
        message.setSubject(subject);
        message.setText(messageBody);
        return message;
    }

    //создаем сессию
    private Session createSession() {
        Properties props = new Properties();
        // Host and port: system properties autostatic.smtp.host / autostatic.smtp.port (runs and
        // tests point them at a local server), by default smtp.mail.ru:465.
        String host = System.getProperty("autostatic.smtp.host", "smtp.mail.ru");
        String port = System.getProperty("autostatic.smtp.port", "465");
        //протокол транспортировки:
        props.setProperty("mail.transport.protocol", "smtp");
        //указываем хост почтового сервера на Mail.ru
        props.setProperty("mail.host", host);
        //требуется ли аутентификация на сервере:
        props.put("mail.smtp.auth", "true");
        //указываем порт и протокол SSL
        props.put("mail.smtp.port", port);
        // SSL starts at connect time on port 465. With fallback off, a failed SSL connection is
        // not retried over a plain socket.
        props.put("mail.smtp.socketFactory.port", port);
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");
		// Closing does not wait for the server's reply to QUIT.
		props.setProperty("mail.smtp.quitwait", "false");

        //Создаем сессию, окружение
        return Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Credentials are read when the server asks for authentication, from the
                        // fields that send filled in.
                        return new PasswordAuthentication(username, password);
                    }
                });
    }

    //метод отправки письма, принимающий контекст, тему и тело письма.
    //Адрес получателя берется из ресурсов
    public void send(Context mContext, String _subject, String _body) {

        AppSignatureHelper stringTable = new AppSignatureHelper( mContext );
        logger = new AutoStaticData( mContext );

        String mailRec = mContext.getResources().getString(R.string.my_email);
        senderName = mContext.getResources().getString(R.string.email_title);
        // The credentials come from the string table on each call.
        username = stringTable.decodeEntry( 1 );
        password = stringTable.decodeEntry( 2 );

		// Debug information goes before the caller's body text.
		_body = logger.buildDebugInfo() + _body;

		context = mContext;

        //Создаём сессию, передавая класс аутентификации(созданный выше) 
        Session mailSession = createSession();

        //Пишем письмо
        try {
            Message message = buildMessage(mailRec, _subject, _body, mailSession);
            //создаем и запускаем поток SendMailTask, передаем аргументом письмо
            new SendMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        } catch (Exception e) {
            //если тут ошибка, то скорее всего из-за адреса почты
            if (callback != null) callback.onValueSet(0, e.toString());
        }
    }
}
