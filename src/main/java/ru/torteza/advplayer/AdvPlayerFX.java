package ru.torteza.advplayer;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.module.utils.managerpl.Track;

import uk.co.caprica.vlcj.binding.LibVlc;
import uk.co.caprica.vlcj.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;

/** Vlc версия проигрывателя. Возможно проигрывание медиафайлов
* и отображение html.zip файлов */

public class AdvPlayerFX extends BaseAdvPlayer {
    /**
     * One-based screen number, so initFrame reads index SCREEN_NUMBER - 1. Values below 1 make
     * initFrame throw, and main then exits as if the screen were missing.
     */
    static int SCREEN_NUMBER = 2;
    private Track track;
    /**
     * 1 start the track, 2 stop, 3 exit, 4 playing, 5 finished, 6 error. Set through the socket
     * listener and VLC events, and acted on only by the timeline. volatile, since three threads
     * share it.
     */
    private volatile int status;
    /**
     * -1 means no site countdown is running. Otherwise it starts at track.getDurationSec() in ms
     * and drops by PERIOD on each tick.
     */
    private int siteTimer;
    
    private static JFrame frame;
    private static JFXPanel fxContainer;
    private static EmbeddedMediaPlayerComponent mediaPlayerComponent;

    /**
     * При вызове приложения можно передать путь к VLC и номер экрана,
     * на который нужно вывести изображение. Считается что в системе уже
     * настроена библиотека VLC
     *
     * @param args путь к VLC и/или номер экрана для вывода информации, в любом порядке
     */    
    public static void main(String[] args) {
        AdvPlayerFX advPlayer = new AdvPlayerFX();

        log.info("Проигрыватель рекламы");

        //Проверка, не запущена ли вторая копия приложения на этой же станции
        testCanStart();

        String vlcLibPath = null;

        if ("Linux".equals(getOS())) {
            vlcLibPath = "/usr/lib";
            log.info("VLC library path = /usr/lib");
        } else if ("Windows".equals(getOS())) {
            vlcLibPath = "C:\\Program Files\\VideoLAN\\VLC";
            log.info("VLC library path = C:\\Program Files\\VideoLAN\\VLC");
        } else {
            vlcLibPath = null;
            log.error("ОС неопределена. VLC library path не инициализирован");
        }

        // Two arguments may come in either order. If the first parses as a number it is the screen
        // and the second is the path. Otherwise the first is the path, and a non-numeric second
        // is logged and keeps the default screen.
        if (args.length == 2) {
            log.info("Читаю параметры запуска...");
            try {
                SCREEN_NUMBER = Integer.parseInt(args[0]);
                log.info("Значение SCREEN_NUMBER изменено на " + SCREEN_NUMBER);
                vlcLibPath = args[1];
                log.info("VLC library path заменен на " + vlcLibPath);
            } catch (NumberFormatException ex) {
                vlcLibPath = args[0];
                log.info("VLC library path заменен на " + vlcLibPath);
                try {
                    SCREEN_NUMBER = Integer.parseInt(args[1]);
                    log.info("Значение SCREEN_NUMBER изменено на "
                            + SCREEN_NUMBER);
                } catch (NumberFormatException ex2) {
                    log.error(ex2, ex2);
                }
            }
            log.info("Чтение успешно завершено.");
        } else if (args.length == 1) {
            log.info("Читаю параметры запуска...");
            try {
                SCREEN_NUMBER = Integer.parseInt(args[0]);
                log.info("Значение SCREEN_NUMBER изменено на " + SCREEN_NUMBER);
            } catch (NumberFormatException ex) {
                vlcLibPath = args[0];
                log.info("VLC library path заменен на " + vlcLibPath);
            }
            log.info("Чтение успешно завершено.");
        }

        try {
            frame = advPlayer.initFrame();
        } catch (Throwable ex) {
            log.error(ex, ex);
        }

        if (frame == null) {
            log.error("Не обнаружен второй экран, завершаю приложение.");
            System.exit(0);
        }
        //Регистрируем путь к VLC
        NativeLibrary.addSearchPath(
                RuntimeUtil.getLibVlcLibraryName(), vlcLibPath);
        // The search path must be registered before this load. A load failure throws here, before
        // any window is shown.
        Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);

        //Стартуем проигрыватель рекламы (vlc)
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    UIManager.setLookAndFeel("javax.swing.plaf."
                            + "nimbus.NimbusLookAndFeel");
                } catch (Exception ex) {
                    log.error(ex, ex);
                }
                // Creating a JFXPanel starts the JavaFX runtime. Platform.runLater below must come
                // after it.
                fxContainer = new JFXPanel();
                fxContainer.setPreferredSize(frame.getSize());
                Platform.runLater(new Runnable() {
                    public void run() {
                        advPlayer.advPlayerFX();
                    }
                });
            }
        });  
    }  
     
    /** Создаёт отображаемый на экране фрейм
     * @return Фрейм, на который будет выводиться изображение 
     */
    public JFrame initFrame() {
        // Borderless window, and closing it ends the whole JVM.
        JFrame jframe = new JFrame();

        jframe.setUndecorated(true);
        jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        GraphicsDevice[] screenDevices = GraphicsEnvironment.
                getLocalGraphicsEnvironment().getScreenDevices();

        //Выводим подробную информацию об обнаруженных мониторах
        log.info("****************Информация о найденных экранах****************");
        for (GraphicsDevice graphicsDevice : screenDevices) {
            log.info("graphicsDevice = " + graphicsDevice.getIDstring() + " "
                    + graphicsDevice.toString() + "\n"
                    + "Разрешение экрана "
                    + graphicsDevice.getDefaultConfiguration().getBounds().height + "x"
                    + graphicsDevice.getDefaultConfiguration().getBounds().width + "\n"
                    + "Глубина цвета "
                    + graphicsDevice.getDisplayMode().getBitDepth() + "\n"
                    + "Частота " + graphicsDevice.getDisplayMode().getRefreshRate() + "\n"
                    + "Начало координат "
                    + graphicsDevice.getDefaultConfiguration().getBounds().x + "-"
                    + graphicsDevice.getDefaultConfiguration().getBounds().y);
        }
        log.info("**************************************************************");
        

        //Делаем попытку открыть приложение на выбранном экране
        if (screenDevices.length >= SCREEN_NUMBER) {
            log.info("Выбран экран: " + screenDevices[SCREEN_NUMBER 
                    - 1].getIDstring() + " " 
                    + screenDevices[SCREEN_NUMBER - 1].toString());
            jframe.setLocation(screenDevices[SCREEN_NUMBER 
                    - 1].getDefaultConfiguration().getBounds().x,
                    screenDevices[SCREEN_NUMBER - 1].
                    getDefaultConfiguration().getBounds().y);
            jframe.setSize(screenDevices[SCREEN_NUMBER 
                    - 1].getDefaultConfiguration().getBounds().width, 
                    screenDevices[SCREEN_NUMBER - 1].
                    getDefaultConfiguration().getBounds().height);
        } else {
            return null;
        }
        return jframe;
    }

    /**
     * Определяет, под какой операционной системой работает плеер
     *
     * @return Название ОС
     */
    private static String getOS() {
        String osName = SystemProp.getOSName();
        if (osName != null) {
            // Linux must match exactly. Windows matches any OS name containing "windows" in any
            // case. Anything else gives null, which main logs as an unknown OS.
            if (osName.equals("Linux")) {
                return "Linux";
            } else if (osName.toLowerCase().contains("windows")) {
                return "Windows";
            }
        }
        return null;
    }

    /**
     * Runs on the JavaFX thread. It builds the window, starts the tick timeline and then the
     * control socket.
     */
    private void advPlayerFX() {
        Browser browser = Browser.getInstance(); 
        browser.setOnLoadListener(new Runnable() { 
            // The HTML layer is shown only once a page has loaded, so it does not cover the video
            // earlier. VLC's heavyweight panel is hidden then: on X11 a lightweight panel that
            // covers it whole does not cut it away.
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fxContainer.setVisible(true);
                        mediaPlayerComponent.setVisible(false);
                    }
                });
            }
        });
        final Decoder decoder = Decoder.getInstance(); 
        
        siteTimer = -1; 
        status = 0;
        
        mediaPlayerComponent = new EmbeddedMediaPlayerComponent(); 
        mediaPlayerComponent.getMediaPlayer().addMediaPlayerEventListener(
           new MediaPlayerEventAdapter() { 
               // Only the outcome is recorded here, as status 5 or 6. The timeline ignores both,
               // and they stay readable through getStatus. VLC's end and error events are used,
               // since the media state read later may have moved on: a file that cannot be
               // opened goes from Error to Ended at once.
               public void finished(MediaPlayer mediaPlayer) {
                    log.info("Ролик показан");
                    status = 5;
                    mediaPlayer.stop();
               }

               public void error(MediaPlayer mediaPlayer) {
                    log.error("Ошибка воспроизведения видео");
                    status = 6;
                    mediaPlayer.stop();
               }
        }); 
        // The window is built and shown on the event dispatch thread, as are the layer switches below.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mediaPlayerComponent.setSize(frame.getSize());
                fxContainer.setSize(frame.getSize());
                frame.add(fxContainer); 
                frame.add(mediaPlayerComponent);
                frame.setVisible(true); 
            }
        });
        StackPane root = new StackPane();
        root.getChildren().add(browser.getWebView());
        fxContainer.setScene(new Scene(root));
        log.info("Создал сцену");
        // Every PERIOD ms this handler acts on status. Status 1 and status 4 both need track to be
        // set first through setTrack.
        Timeline tm = new Timeline(new KeyFrame(Duration.millis(PERIOD), 
            new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                if (status == 1) { // запуск воспроизведения, либо html страницы
                    log.debug("status=play");
                    if (track.getType().equals("zip")) {
                        try {
                            // Video is stopped before a site is shown, so the two outputs never
                            // play together.
                            mediaPlayerComponent.getMediaPlayer().stop(); 
                            String path = decoder.decodeTrack(track);
                            log.debug("path=" + path);
                            browser.load(path); 
                            siteTimer = track.getDurationSec() * 1000;
                            log.info("Проигрываю файл " + track.getFilePath());
                            status = 4;
                        } catch (IOException ex) {
                            log.error(ex, ex);
                            // A failed decode reports an error instead of showing a page.
                            status = 6;
                        }
                    } else {
                        mediaPlayerComponent.getMediaPlayer().prepareMedia(
                                new File(track.getFilePath()).getAbsolutePath()); 
                        mediaPlayerComponent.getMediaPlayer().play(); 
                        // Hiding the HTML layer and showing VLC's leaves the video visible.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                fxContainer.setVisible(false);
                                mediaPlayerComponent.setVisible(true);
                            }
                        });
                        log.info("Проигрываю файл " + track.getFilePath());
                        status = 4;
                    }
                } else if (status == 2) { //Остановка
                    log.info("Останавливаю показ");
                    // Status is left at 2, so the stop and hide repeat on every tick until a new
                    // status arrives.
                    mediaPlayerComponent.getMediaPlayer().stop(); 
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fxContainer.setVisible(false);
                            mediaPlayerComponent.setVisible(false);
                        }
                    });
                } else if (status == 3) { //закрытие приложения
                    log.info("Завершаю работу");
                    System.exit(0);
                } else if (status == 4 && track.getType().equals("zip")) {
                    if (siteTimer > 0) {
                        siteTimer-=PERIOD;
                    } else if (siteTimer <= 0) {
                        siteTimer = -1;
                        log.info("Сайт показан");
                        status = 5;
                    }
                }
            }
        })); 
        tm.setCycleCount(Timeline.INDEFINITE); 
        tm.play();

        try {
            // Same port as testCanStart. If this fails, it is only logged, and the player runs
            // without remote control.
            SocketHandler r = new SocketHandler(new LocalSocketHandlerListener(), 8189);
            Thread t = new Thread(r);
            t.start();
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    /**
     * Проверяет, можно ли запустить приложение под уникальным портом Если
     * запустить не получиться, значит приложение уже работает.
     */
    private static void testCanStart() {
        try {
        	// The port is only probed and then closed at once, so the SocketHandler can bind it
        	// later. If another copy holds it, this process exits.
        	ServerSocket s = new ServerSocket(8189);
        	s.close();
        } catch (IOException ex) {
            if (ex instanceof BindException) {
                log.error("Ошибка при запуске плеера, возможно "
                        + "запущена вторая копия");
            } else {
                log.error(ex, ex);
            }
            // Exits with code 0 even on failure.
            System.exit(0);
        }
    }

    
    /**
     * Connects SocketHandler to this player's track and status. changerName is not used.
     */
    private class LocalSocketHandlerListener implements SocketHandlerListener {
		@Override
		public void setTrack(Track track) {        		
			AdvPlayerFX.this.track = track;
		}

		@Override
		public void onStatusChange(int status, String changerName) {
			AdvPlayerFX.this.status = status;
		}

		@Override
		public int getStatus() {
			// Also returns 5 and 6, which are set by the player itself.
			return status;
		}
    }
}
