package ru.torteza.advplayer;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.module.utils.managerpl.Track;

import uk.co.caprica.vlcj.binding.LibVlc;
import uk.co.caprica.vlcj.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;

/**
 * Версия плеера VLC на Swing
 */
public class AdvPlayerSwing extends BaseAdvPlayer {
	private JFrame frame; //Фрейм для отображения выходного потока
	/**
	 * 1-based index into the screen list; 2 is used unless a launch argument replaces it.
	 */
	static int SCREEN_NUMBER = 2; //Номер экрана, выбрано значение по умолчанию
	private volatile EmbeddedMediaPlayerComponent mediaPlayerComponent; // main ждёт его из потока Swing
	private Track track; //Трек для воспроизведения 

	/**
	 * Статус плеера
	 */
	private volatile int status;
	/**
	 * Точка входа
	 * @param args - аргументы запуска
	 */
	public static void main(final String[] args) {
		// Created first because the constructor sets up the static log that every line below uses.
		final AdvPlayerSwing aps=new AdvPlayerSwing();
		log.info("Проигрыватель рекламы");
		// Ends the process if port 8189 cannot be bound.
		testCanStart();
		aps.mediaPlayerComponent=null;
		//Забираем путь до библиотек по умолчанию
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
		//Если запустили с аргументами
		if (args.length == 2) {
			log.info("Читаю параметры запуска...");
			//Устанавливаем номер экрана из аргумента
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
					log.info("Значение SCREEN_NUMBER изменено на " + SCREEN_NUMBER);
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
			aps.frame = aps.initFrame();
		} catch (Throwable ex) {
			log.error(ex, ex);
		}
		if (aps.frame == null) {
			log.error("Не обнаружен экран, необходимый для работы плеера, завершаю приложение.");
			System.exit(0);
		}
		//Добавляем путь к файлам libvlc.so и libvlc-core.so 
		NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcLibPath);
        Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);
       
		//Запускаем Swing-приложение
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				//Задаем внешний вид приложения
				try {
					UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
				} catch (Exception ex) {
					log.error(ex, ex);
				}
				//Инициализируем плеер
				aps.startPlayer();
			}
		});

		// Ожидание появления каркаса плеера
		while(aps.mediaPlayerComponent==null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				log.error(ex, ex);
			}
		}
		
		//Запускаем в отдельном потоке сервер для обмена данными с модулем
		try {
			// Uses the same port that testCanStart checked and released.
			final SocketHandler handler = new SocketHandler(aps.new LocalSocketHandlerListener(), 8189);
			final Thread thread = new Thread(handler);
			thread.start();
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	/**
	 * Обработчик сообщений статус-демона для локального приложения работы с плеером
	 */
	private class LocalSocketHandlerListener implements SocketHandlerListener {

		/**
		 * Устанавливает трек для хранения у плеера 
		 */
		@Override
		public void setTrack(Track track) {
			AdvPlayerSwing.this.track=track;
		}

		@Override
		public void onStatusChange(int status, String changerName) {
			// The incoming status is stored first and then replaced by the outcome. Status 1
			// becomes 4 after play starts, or 6 for a "zip" track. Status 2 stays as given, and 3
			// ends the process.
			AdvPlayerSwing.this.status=status;
			if(AdvPlayerSwing.this.status==1) {
				if(AdvPlayerSwing.this.track.getType().equals("zip")) {
					//Swing-версия плеера не умеет показывать HTML страницы
					log.error(changerName+": AdvPlayerSwing не поддерживает показ сайтов!");
					AdvPlayerSwing.this.status = 6;

				} else {
					// открыть и отобразить трек 
					AdvPlayerSwing.this.mediaPlayerComponent.getMediaPlayer().prepareMedia(new File(AdvPlayerSwing.this.track.getFilePath()).getAbsolutePath());
					// воспроизведение в полноэкранном режиме
					AdvPlayerSwing.this.mediaPlayerComponent.getMediaPlayer().play();
					log.info(changerName+": Проигрываю файл "+AdvPlayerSwing.this.track.getFilePath());
					AdvPlayerSwing.this.status = 4;
				}
			} else if(AdvPlayerSwing.this.status==2) {
				// остановить показ 
				log.info(changerName+": Останавливаю показ");
				AdvPlayerSwing.this.mediaPlayerComponent.getMediaPlayer().stop();
			} else if(AdvPlayerSwing.this.status==3) {
				// принудительное завершение работы 
				log.info(changerName+": Завершаю работу плеера");
				System.exit(0);
			}
		}

		@Override
		public int getStatus() {
			return AdvPlayerSwing.this.status;
		}
		
	}
	
	//Инициализация компонента frame
	@Override
	public JFrame initFrame() {
		JFrame jframe;
		// полноэкранный режим
		jframe = new JFrame();
		jframe.setUndecorated(true);
		jframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		// получение данных об экране 
		final GraphicsEnvironment ge = 
		GraphicsEnvironment.getLocalGraphicsEnvironment();    
		final GraphicsDevice[] graphicsDevices = ge.getScreenDevices();
		
		log.info("****************Информация о найденных экранах****************");
		for (GraphicsDevice graphicsDevice : graphicsDevices) {
			log.info("graphicsDevice = "+graphicsDevice.getIDstring()+" "+graphicsDevice.toString()+"\n"
					+"Разрешение экрана "+graphicsDevice.getDefaultConfiguration().getBounds().height+"x"+graphicsDevice.getDefaultConfiguration().getBounds().width+"\n"
					+"Глубина цвета "+graphicsDevice.getDisplayMode().getBitDepth()+"\n"
					+"Частота "+graphicsDevice.getDisplayMode().getRefreshRate()+"\n"
					+"Начало координат "+graphicsDevice.getDefaultConfiguration().getBounds().x
					+"-"+graphicsDevice.getDefaultConfiguration().getBounds().y);
		}
		log.info("**************************************************************");
		
		// SCREEN_NUMBER counts from 1, so the default of 2 needs at least two devices. With too
		// few devices null is returned, and main exits.
		if(graphicsDevices.length>=SCREEN_NUMBER) {
			log.info("Выбран экран: "+graphicsDevices[SCREEN_NUMBER-1].getIDstring()+" "+graphicsDevices[SCREEN_NUMBER-1].toString());
			// смещение позиции плеера
			jframe.setLocation(
					graphicsDevices[SCREEN_NUMBER-1].getDefaultConfiguration().getBounds().x,
					graphicsDevices[SCREEN_NUMBER-1].getDefaultConfiguration().getBounds().y);
			// The undecorated frame covers exactly the bounds of the chosen device.
			jframe.setSize(
					graphicsDevices[SCREEN_NUMBER-1].getDefaultConfiguration().getBounds().width,
					graphicsDevices[SCREEN_NUMBER-1].getDefaultConfiguration().getBounds().height);
		
		} else {
			jframe=null;
		}
		return jframe;
	}
	
	/**
	 * Получение типа ОС
	 * @return - тип ОС. Если ОС не найдены, возвращает null
	 */
	private static String getOS() {
		String os=SystemProp.getOSName();
		if(os!=null) {
			// Linux must match exactly, while Windows matches any name that contains "windows" in
			// any case.
			if(os.equals("Linux")) {
				os="Linux";
			} else if(os.toLowerCase().contains("windows")) {
				os="Windows";
			} else {
				os=null;
			}
		}
		return os;
	}
	
	private void startPlayer() {
		// Статус проигрывателя
		status = 0;
		
		// Создаем и настраиваем компонент Player-а
		mediaPlayerComponent = new EmbeddedMediaPlayerComponent();
		log.info("mediaPlayerComponent создан");
		// Reads frame, so initFrame must have returned a non-null frame before this runs.
		mediaPlayerComponent.setSize(frame.getSize());
		mediaPlayerComponent.getMediaPlayer().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            // Both the end and an error stop the player. Status 5 or 6 then stays until the next
            // command overwrites it. VLC's own events are used, since the media state read later
            // may have moved on: a file that cannot be opened goes from Error to Ended at once.
            @Override
            public void finished(final MediaPlayer mediaPlayer) {
            		log.info("Ролик показан");
        			status=5;
        			mediaPlayer.stop();
            }

            @Override
            public void error(final MediaPlayer mediaPlayer) {
					log.error("Ошибка воспроизведения видео");
					status=6;
        			mediaPlayer.stop();
            }
        });
		frame.add(mediaPlayerComponent);

		// Показываем проигрыватель
		frame.setVisible(true);
		
	}
	
	/**
	 * Проверяет, можно ли запускать плеер. Если нельзя, завершает приложение.
	 */
	private static void testCanStart() {
		//Попытка создания сокета, на основании которой определяется, возможен ли запуск плеера.
		try {
			// The port is bound only to test that it is free, then closed at once so SocketHandler
			// can bind it later. A BindException is taken to mean another copy is already running.
			// The exit code is 0 in every case.
			final ServerSocket socket=new ServerSocket(8189); //Фиксированный порт для локального общения
			socket.close();
		} catch (IOException ex) {
			if(ex instanceof BindException) {
				log.error("Ошибка при запуске плеера, возможно запущена вторая копия");
			} else {
				log.error(ex, ex);
			}
			System.exit(0);
		}

	}
}
