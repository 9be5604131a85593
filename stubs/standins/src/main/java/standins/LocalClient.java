// Stand-in (not the product) for the local client app: sends one request to the controller's local port
// over TCP (or, with -udp, as one datagram, as discovery does) and prints the answer as one line.
// Usage: LocalClient [-udp] [-host H] [-port N] CODE [JSON body]
package standins;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import ru.pp.w5277c.wprot.wPacket;

public class LocalClient
{
    public static void main(String[] args) throws Exception
    {
        boolean udp = false;
        String host = "localhost";
        int port = 15277;
        StringBuilder line = new StringBuilder();
        for(int index = 0; index < args.length; index++) {
            if(args[index].equals("-udp")) udp = true;
            else if(args[index].equals("-host")) host = args[++index];
            else if(args[index].equals("-port")) port = Integer.parseInt(args[++index]);
            else line.append(args[index]).append(' ');
        }
        wPacket request = PacketText.from_line(line.toString());
        request.set_frame(1, false);
        wPacket answer = null;
        if(udp) {
            try(DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(3000);
                byte[] data = wPacket.encode(request);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                DatagramPacket dp = new DatagramPacket(new byte[65536], 65536);
                socket.receive(dp);
                answer = wPacket.decode(dp.getData(), dp.getLength());
            }
            catch(SocketTimeoutException ex) {}
        }
        else {
            try(Socket socket = new Socket(host, port)) {
                socket.setSoTimeout(15000);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                request.write(out);
                out.flush();
                answer = wPacket.read(new DataInputStream(socket.getInputStream()));
            }
        }
        System.out.println(null == answer ? "no answer" : PacketText.to_line(answer));
    }
}
