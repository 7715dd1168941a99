/*
 * Accepts TCP connections on a loopback-bound server socket and serves each one on its own daemon
 * thread, exchanging ints and serialized objects with the client. Before accepting, run clears the
 * media directory once. For each new connection it resets a leftover status 5 or 6 to 0 and then
 * starts a LocalHandler. Each handler polls its socket: pending input is read as a command code
 * and forwarded to the listener, which all handler threads share. When idle, a handler pushes
 * status 5 or 6 to its client or probes for a closed connection, and incoming class names are
 * filtered before deserialization.
 */
package ru.torteza.advplayer;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

import ru.torteza.module.utils.managerpl.Track;

/**
 * Управляет обменом данными и командами по TCP/IP.
 * На локальном порту слушает запросы клиентов и запускает для каждого соединения обработчик.
 */
public class SocketHandler implements Runnable {

    /**
     * Shared by every client thread: it receives tracks and status codes and reports the current
     * status.
     */
    private SocketHandlerListener listener;
    private Logger log;
    private int port = 0;
    /**
     * Used to name clients client_0, client_1 and so on; only the accept loop reads or changes it.
     */
    private int clientCount;

    public SocketHandler(SocketHandlerListener listener, int port) {
        this.listener = listener;
        this.port = port;
    }

    /**
     * Unlike the constructor, this rejects null.
     */
    public void setListener(SocketHandlerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Передан пустой listener");
        }
        this.listener = listener;
    }


    @Override
    public void run() {
        // Assigned before any handler thread is started, so every LocalHandler sees a set logger.
        log = Logger.getLogger(AdvPlayer.LOGGER_NAME);
        // Events from this logger are not passed on to the appenders of parent loggers.
        log.setAdditivity(false);

        ServerSocket s = null;
        clientCount = 0;
        try {
            // Команды принимаются только с этой же станции
            s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

            // This runs only after the bind succeeds, so a second instance that fails to bind
            // exits without touching the directory.
            log.info("Очищаю папку с временными файлами");
            // Очищаем папку с временными файлами
            clearMediaDir(AdvPlayer.MEDIA_DIR);
            log.info("Открыл сокет. Ожидаю подключений на порту " + port);
            // The loop has no normal exit; an IOException from accept ends it by exiting the
            // process.
            for (; ; ) {

                Socket incoming = s.accept();

                // Новому клиенту не передаётся результат, оставшийся от прежнего; идущий показ не сбрасывается
                int st = listener.getStatus();
                if (st == 5 || st == 6) {
                    // The reset is reported under the name the next handler will get: with
                    // clientCount 3, both use client_3.
                    listener.onStatusChange(0, "client_" + clientCount);
                }
                Thread t = new Thread(new LocalHandler(incoming, "client_" + (clientCount++)));
                // As a daemon thread, the handler does not keep the JVM running once the accept
                // thread exits.
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ex) {
            // Both branches end with System.exit(0); only the log message differs.
            if (ex instanceof BindException) {
                log.error("Ошибка при запуске плеера, возможно запущена вторая копия");
            } else {
                log.error(ex, ex);
            }
            System.exit(0);
        }
    }


    /**
     * Удаляет все файлы из папки на локальном диске для временных файлов
     *
     * @param dirPath Путь к папке, содержимое которой нужно удалить
     */
    private static void clearMediaDir(String dirPath) {
        // A missing path or a plain file is left untouched. Only the contents are deleted, and the
        // directory itself stays.
        File file = new File(dirPath);
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                delete(f);
            }
        }
    }

    /**
     * Если переданный файл - обычный файл, то удаляет его.
     * Если переданный файл - папка, то рекурсивно удаляет её содержимое, а затем саму папку.
     *
     * @param file Файл или папка, которые следует удалить
     */
    private static void delete(File file) {
        if (!file.exists()) {
            return;
        }
        // Children are deleted first, because File.delete removes only empty directories. Its
        // result is not checked.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                delete(f);
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    /**
     * Проверяет, допускается ли класс к чтению из потока объектов
     *
     * @param name Имя класса из дескриптора потока
     */
    private static boolean isAllowedClass(String name) {
        // Leading '[' array markers are stripped. For example, "[I" leaves "I", a one-letter
        // primitive code, and passes; "[[Ljava.lang.String;" becomes "java.lang.String".
        String n = name;
        boolean array = false;
        while (n.startsWith("[")) {
            n = n.substring(1);
            array = true;
        }
        if (array) {
            if (n.length() == 1) {
                return true;
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            }
        }
        // Plain class names and unwrapped array component names must start with java. or
        // ru.torteza.; all others fail in resolveClass.
        return n.startsWith("java.") || n.startsWith("ru.torteza.");
    }


    /**
     * Обрабатывает запросы одного клиента в отдельном потоке
     */
    private class LocalHandler implements Runnable {
        private Socket incoming;
        private String clientName;

        public LocalHandler(Socket incoming, String clientName) {
            this.incoming = incoming;
            this.clientName = clientName;
        }

        @Override
        public void run() {
            log.info("Соединение c " + clientName + " установлено");
            try {
                // The pushback wrapper lets the end-of-stream probe below return a byte for the
                // object stream to read.
                PushbackInputStream inStream = new PushbackInputStream(incoming.getInputStream());
                OutputStream outStream = incoming.getOutputStream();

                ObjectInputStream objIn = new ObjectInputStream(inStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // A rejected name throws InvalidClassException, which the catch below
                        // turns into closing the connection.
                        if (!isAllowedClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Class not allowed");
                        }
                        return super.resolveClass(desc);
                    }
                };
                ObjectOutputStream objOut = new ObjectOutputStream(outStream);

                log.debug(clientName + ": Ожидаю сообщения от клиента");
                boolean done = false;
                while (!done) {
                    // Protocol: an int code follows. Code 1 is followed by a Track object, code 11
                    // asks for the status as an int reply, code 2 is forwarded, and code 3 ends
                    // the session. Other codes are read and ignored.
                    if (objIn.available() > 0) {
                        int res = objIn.readInt();
                        if (res == 1) {
                            // An object that is not a Track throws ClassCastException, which ends
                            // this connection.
                            Track track = (Track) objIn.readObject();
                            log.info(clientName + ": Получен файл " + track.getFilePath());
                            // The track is set before the status change, so the listener has it
                            // when handling code 1.
                            listener.setTrack(track);
                            listener.onStatusChange(res, clientName);
                        } else if (res == 11) {
                            log.info(clientName + ": Получен запрос статуса");
                            objOut.writeInt(listener.getStatus());
                            objOut.flush();

                        } else if (res == 2) {
                            listener.onStatusChange(res, clientName);

                        } else if (res == 3) { // команда завершения работы
                            log.info(clientName + ": Получена команда завершения");

                            // The media directory is cleared before the listener is told about
                            // code 3.
                            log.info(clientName + ": Очищаю папку с временными файлами");
                            // Очищаем папку с временными файлами
                            clearMediaDir(AdvPlayer.MEDIA_DIR);

                            // The loop ends after the sleep below, and the finally block closes
                            // the socket.
                            done = true;

                            listener.onStatusChange(res, clientName);
                        }
                        Thread.sleep(50);
                    } else {

                        // When idle, a finished (5) or failed (6) status is sent without a
                        // request, then reset to 0 so it is not sent again.
                        int st = listener.getStatus();
                        if (st == 5 || st == 6) {
                            String ds = st == 6 ? "ManagerPL.ERROR" : "ManagerPL.ENDPLAY";
                            log.debug(clientName + ": Передаю статус = " +ds);
                            objOut.writeInt(st);
                            objOut.flush();
                            log.debug(clientName + ": Статус передан");
                            listener.onStatusChange(0, clientName);
                            Thread.sleep(100);
                        } else {
                            Thread.sleep(100);
                            // available() не отличает конец потока от паузы: читаем байт и возвращаем его.
                            // -1 означает, что клиент закрыл соединение
                            incoming.setSoTimeout(1);
                            // With a 1 ms timeout, read returns a byte, which is pushed back; or
                            // it returns -1 when the client has closed; or it times out, meaning
                            // no data yet.
                            try {
                                int b = inStream.read();
                                if (b < 0) {
                                    done = true;
                                } else {
                                    inStream.unread(b);
                                }
                            } catch (SocketTimeoutException ignored) {
                            } finally {
                                // Restoring 0 (no timeout) keeps later object reads from failing
                                // after 1 ms.
                                incoming.setSoTimeout(0);
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any Throwable, including InterruptedException from sleep and a rejected class,
                // ends this handler.
                log.error(ex, ex);
                if (ex instanceof SocketException) {
                    log.error(clientName + ": Обрыв канала");
                }
            } finally {
                log.info(clientName + ": Закрываю соединение");
                try {
                    // Errors on close are ignored; the handler ends either way.
                    incoming.close();
                } catch (IOException ignored) {
                }
            }

        }
    }
}
