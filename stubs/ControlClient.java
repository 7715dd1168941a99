/*
 * Stand-in for the terminal's control module, which is another program outside this project.
 * It connects to the player on localhost:8189 and sends the commands given on its command line,
 * in order, over one connection:
 *   play FILE TYPE SECONDS CRC   command 1 and a Track ("zip" for a site, anything else for media)
 *   status                       command 11
 *   stop                         command 2
 *   exit                         command 3
 *   wait MS                      a pause of MS milliseconds
 * Every int that the player sends back (answers to 11, the pushed 5 or 6) is printed as it comes.
 * Run from the project folder after the build:
 *   java -cp target/classes stubs/ControlClient.java play clip.mp4 video 0 1 wait 5000 exit
 */
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import ru.torteza.module.utils.managerpl.Track;

public class ControlClient {
    public static void main(String[] args) throws Exception {
        try (Socket socket = new Socket("localhost", 8189)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    for (;;) {
                        System.out.println("player: " + in.readInt());
                    }
                } catch (EOFException ex) {
                    System.out.println("player closed the connection");
                } catch (Exception ex) {
                    if (!socket.isClosed()) {
                        System.out.println("connection: " + ex);
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
            for (int i = 0; i < args.length; i++) {
                System.out.println("> " + args[i]);
                switch (args[i]) {
                    case "play":
                        out.writeInt(1);
                        out.writeObject(new Track(args[i + 1], args[i + 2],
                                Integer.parseInt(args[i + 3]), Long.parseLong(args[i + 4])));
                        i += 4;
                        break;
                    case "status":
                        out.writeInt(11);
                        break;
                    case "stop":
                        out.writeInt(2);
                        break;
                    case "exit":
                        out.writeInt(3);
                        break;
                    case "wait":
                        out.flush();
                        Thread.sleep(Long.parseLong(args[++i]));
                        break;
                    default:
                        throw new IllegalArgumentException("unknown command " + args[i]);
                }
                out.flush();
            }
            reader.join(1000);
        }
    }
}
