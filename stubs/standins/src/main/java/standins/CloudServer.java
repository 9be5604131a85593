// Stand-in (not the product) for the cloud server: listens on loopback, takes the controller's link, prints each
// request it receives as one line and answers it OK (the project and scenarios requests from the files given at
// its start, DOWNLOAD with the bytes of the -download file from OFFSET, at most LENGTH of them, as DATA); each line
// typed on its standard input is a request sent to the controller, and its answer is printed.
// No logic of the real server. Usage: CloudServer [-port N] [-project FILE] [-scb FILE] [-download FILE]
// (the project and scb files hold the answer's body as JSON, e.g. {"PROJECT":{...}})
package standins;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wPacket;

public class CloudServer
{
    private static String project = null;
    private static String scb = null;
    private static byte[] download = null;
    private static DataOutputStream out = null;
    private static int seq = 0;

    public static void main(String[] args) throws Exception
    {
        int port = 5277;
        for(int index = 0; index < args.length; index++) {
            if(args[index].equals("-port")) port = Integer.parseInt(args[++index]);
            if(args[index].equals("-project")) project = Files.readString(Path.of(args[++index]));
            if(args[index].equals("-scb")) scb = Files.readString(Path.of(args[++index]));
            if(args[index].equals("-download")) download = Files.readAllBytes(Path.of(args[++index]));
        }
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalSocketAddress());
        Thread console = new Thread(CloudServer::console);
        console.setDaemon(true);
        console.start();
        while(true) {
            Socket socket = server.accept();
            System.out.println("controller linked from " + socket.getRemoteSocketAddress());
            try {
                synchronized(CloudServer.class) { out = new DataOutputStream(socket.getOutputStream()); }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while(true) {
                    wPacket packet = wPacket.read(in);
                    if(packet.is_reply()) {
                        System.out.println("answer: " + PacketText.to_line(packet));
                        continue;
                    }
                    System.out.println("<- " + PacketText.to_line(packet));
                    send(answer(packet), packet.get_seq(), true);
                }
            }
            catch(IOException ex) {
                System.out.println("link closed: " + ex);
            }
            socket.close();
        }
    }

    private static wPacket answer(wPacket l_request)
    {
        EProtocolCode code = EProtocolCode.fromId(l_request.get_code());
        String body = EProtocolCode.PROJECT_GET == code ? project : EProtocolCode.SCB_GET == code ? scb : null;
        wPacket result = null == body ? new wPacket(EProtocolCode.OK) : new wPacket(EProtocolCode.OK, PacketText.from_json(body));
        result.get_body().put(new wNumber(wDict.TIMESTAMP, System.currentTimeMillis()));
        if(EProtocolCode.DOWNLOAD == code && null != download) {
            int offset = (int)Math.min(l_request.get_body().get(wDict.OFFSET).getLong(), download.length);
            int length = (int)Math.min(l_request.get_body().get(wDict.LENGTH).getLong(), download.length - offset);
            result.get_body().put(new wBytes(wDict.DATA, Arrays.copyOfRange(download, offset, offset + length)));
        }
        return result;
    }

    private static synchronized void send(wPacket l_packet, int l_seq, boolean l_reply) throws IOException
    {
        if(null == out) throw new IOException("no controller linked");
        l_packet.set_frame(l_seq, l_reply);
        l_packet.write(out);
        out.flush();
    }

    private static void console()
    {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while(null != (line = reader.readLine())) {
                if(line.isBlank()) continue;
                try {
                    send(PacketText.from_line(line), ++seq, false);
                }
                catch(Exception ex) {
                    System.out.println("not sent: " + ex);
                }
            }
        }
        catch(IOException ex) {}
    }
}
