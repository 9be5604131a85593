// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.WLink;

// A node of a keyed tree. Wire form (big-endian): type:u8 [key:u16 if type&KEYED] payload;
// OBJECT/ARRAY: count:u32 + nodes, NUMBER/BOOLEAN: i64, STRING: len:u32 + UTF-8, BYTES: len:u32 + bytes; type&NULL: no payload
public class wObject
{
  static final int OBJECT=1, ARRAY=2, NUMBER=3, STRING=4, BYTES=5, BOOLEAN=6, KEYED=0x40, NULL=0x80;

  // a key read from the wire: only its id is known
  private record Key(int id) implements ICode
  {
    public int get_id() {return id;}
    public String toString() {return name(key_dict,id);}
  }

  private static ICode[] key_dict=null, code_dict=null;
  protected ICode key=null;
  private final ArrayList<wObject> items=new ArrayList<>();

  public wObject() {}

  public wObject(ICode l_key) {key=l_key;}

  public void add(wObject l_child) {items.add(l_child);}

  // replaces the child with the same key, or appends
  public void put(wObject l_child)
  {
    int id=l_child.get_key_id();
    for(int i=0;i<items.size();i++) if(-1!=id && items.get(i).get_key_id()==id) {items.set(i,l_child); return;}
    items.add(l_child);
  }

  public wObject get(ICode l_key)
  {
    for(wObject item : items) if(item.get_key_id()==l_key.get_id()) return item;
    return null;
  }

  public boolean contains(ICode l_key) {return null!=get(l_key);}
  public boolean isEmpty() {return items.isEmpty();}
  public List<wObject> getItems() {return items;}
  public int get_key_id() {return null==key ? -1 : key.get_id();}
  public Object get_value() {return null;}
  public Long getLong() {return get_value() instanceof Number ? (Long)((Number)get_value()).longValue() : null;}
  public Integer getInteger() {return null==getLong() ? null : getLong().intValue();}
  public Boolean getBoolean() {return null==getLong() ? null : 0!=getLong();}
  public String getString() {return get_value() instanceof String ? (String)get_value() : null;}
  public byte[] getBytes() {return get_value() instanceof byte[] ? (byte[])get_value() : null;}

  int get_type() {return OBJECT;}

  void write_payload(DataOutputStream l_out) throws IOException
  {
    l_out.writeInt(items.size());
    for(wObject item : items) item.write_node(l_out);
  }

  void write_node(DataOutputStream l_out) throws IOException
  {
    boolean is_null=get_type()>ARRAY && null==get_value();
    l_out.writeByte(get_type()|(null==key ? 0 : KEYED)|(is_null ? NULL : 0));
    if(null!=key) l_out.writeShort(key.get_id());
    if(!is_null) write_payload(l_out);
  }

  static wObject read_node(DataInputStream l_in) throws IOException
  {
    int type=l_in.readUnsignedByte();
    ICode key=0!=(type&KEYED) ? new Key(l_in.readUnsignedShort()) : null;
    boolean is_null=0!=(type&NULL);
    wObject result;
    switch(type&0x0F)
    {
      case OBJECT: result=new wObject(key); break;
      case ARRAY: result=new wArray(key); break;
      case NUMBER: return new wNumber(key,is_null ? null : (Number)l_in.readLong());
      case BOOLEAN: return new wNumber(key,0!=l_in.readLong());
      case STRING: return new wString(key,is_null ? null : new String(read_bytes(l_in),StandardCharsets.UTF_8));
      case BYTES: return new wBytes(key,is_null ? null : read_bytes(l_in));
      default: throw new IOException("Unknown node type: "+type);
    }
    int count=l_in.readInt();
    for(int i=0;i<count;i++) result.add(read_node(l_in));
    return result;
  }

  static byte[] read_bytes(DataInputStream l_in) throws IOException
  {
    byte[] result=new byte[l_in.readInt()];
    l_in.readFully(result);
    return result;
  }

  public void write(WLink l_link) throws Exception {write_node(l_link.get_out());}

  public static wObject parse(WLink l_link) throws Exception {return read_node(l_link.get_in());}

  // the dictionaries (enums of ICode) that give names to codes and keys in logs
  public static void set_dicts(ICode l_codes,ICode l_keys)
  {
    code_dict=constants(l_codes);
    key_dict=constants(l_keys);
  }

  private static ICode[] constants(ICode l_sample)
  {
    return l_sample instanceof Enum ? (ICode[])((Enum<?>)l_sample).getDeclaringClass().getEnumConstants() : null;
  }

  private static String name(ICode[] l_dict,int l_id)
  {
    if(null!=l_dict) for(ICode code : l_dict) if(code.get_id()==l_id) return code.toString();
    return "#"+l_id;
  }

  static String code_name(int l_id) {return name(code_dict,l_id);}

  String value_string()
  {
    StringBuilder sb=new StringBuilder(ARRAY==get_type() ? "[" : "{");
    for(int i=0;i<items.size();i++) sb.append(0==i ? "" : ", ").append(items.get(i));
    return sb.append(ARRAY==get_type() ? "]" : "}").toString();
  }

  @Override
  public String toString() {return (null==key ? "" : name(key_dict,key.get_id())+"=")+value_string();}
}
