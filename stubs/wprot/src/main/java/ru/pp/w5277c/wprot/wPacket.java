// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import ru.pp.w5277c.wprot.interfaces.ICode;

// A code (16 bits) and a body tree. Frame (big-endian): 'W' flags:u8(bit0=reply) seq:u16 code:u16 len:u32 body(one node)
public class wPacket
{
  private static final int MAGIC='W', REPLY=0x01;

  private final short code;
  private final wObject body;
  private int seq=0;
  private boolean reply=false;

  public wPacket(ICode l_code) {this(l_code,new wObject());}

  public wPacket(ICode l_code,wObject l_body) {this((short)l_code.get_id(),l_body);}

  private wPacket(short l_code,wObject l_body) {code=l_code; body=null==l_body ? new wObject() : l_body;}

  public short get_code() {return code;}
  public wObject get_body() {return body;}
  public int get_seq() {return seq;}
  public boolean is_reply() {return reply;}

  // sequence number and request/reply flag of the frame this packet goes in
  public void set_frame(int l_seq,boolean l_reply) {seq=l_seq&0xFFFF; reply=l_reply;}

  public void write(DataOutputStream l_out) throws IOException
  {
    ByteArrayOutputStream data=new ByteArrayOutputStream();
    body.write_node(new DataOutputStream(data));
    l_out.writeByte(MAGIC);
    l_out.writeByte(reply ? REPLY : 0);
    l_out.writeShort(seq);
    l_out.writeShort(code);
    l_out.writeInt(data.size());
    data.writeTo(l_out);
  }

  public static wPacket read(DataInputStream l_in) throws IOException
  {
    if(MAGIC!=l_in.readUnsignedByte()) throw new IOException("Not a wprot frame");
    int flags=l_in.readUnsignedByte();
    int seq=l_in.readUnsignedShort();
    short code=l_in.readShort();
    byte[] data=wObject.read_bytes(l_in);
    wPacket result=new wPacket(code,0==data.length ? null : wObject.read_node(new DataInputStream(new ByteArrayInputStream(data))));
    result.set_frame(seq,0!=(flags&REPLY));
    return result;
  }

  // one packet in one UDP datagram
  public static byte[] encode(wPacket l_packet)
  {
    ByteArrayOutputStream result=new ByteArrayOutputStream();
    try {l_packet.write(new DataOutputStream(result));} catch(IOException ex) {throw new UncheckedIOException(ex);}
    return result.toByteArray();
  }

  public static wPacket decode(byte[] l_data,int l_len) throws Exception
  {
    return read(new DataInputStream(new ByteArrayInputStream(l_data,0,l_len)));
  }

  @Override
  public String toString() {return wObject.code_name(code&0xFFFF)+(reply ? " reply #" : " #")+seq+" "+body;}
}
