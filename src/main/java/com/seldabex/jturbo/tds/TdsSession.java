package com.seldabex.jturbo.tds;

import com.seldabex.jturbo.driver.Driver;
import com.seldabex.jturbo.driver.JTurboConnection;
import com.seldabex.jturbo.driver.TdsResultSet;
import com.seldabex.jturbo.driver.DriverSession;
import com.seldabex.jturbo.packets.ReconnectPacket;
import com.seldabex.jturbo.packets.DataPacket;
import com.seldabex.jturbo.packets.SizePacket;
import com.seldabex.jturbo.packets.StringListPacket;
import com.seldabex.jturbo.packets.Packet;
import com.seldabex.jturbo.packets.VectorPacket;
import com.seldabex.jturbo.packets.NoDataPacket;
import com.seldabex.jturbo.packets.PingPacket;
import com.seldabex.jturbo.packets.StatusPacket;
import com.seldabex.jturbo.packets.ResultPacket;
import com.seldabex.jturbo.packets.ConnectPacket;
import com.seldabex.jturbo.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Every read and write goes through the single reader stream, and each parser consumes bytes
 * strictly in sequence, so a method must only be called when the stream is positioned at exactly
 * the data it expects; reading one byte too many or too few shifts every later token.
 */
public class TdsSession implements TdsConstants {
   
   /**
    * The connected socket handed in by the caller; close() closes it after the reader.
    */
   public Socket socket = null;
   /**
    * Packet stream over the socket; all message writes and all token reads in this class go
    * through it.
    */
   public TdsPacketStream reader = null;
   /**
    * Filled by the 0xad token in readPacket; in sql70 mode the name is decoded from UCS-2,
    * otherwise from connection.charsetName.
    */
   public String name;
   /**
    * Also set from the 0xad token; when the first byte read there is 95, the following byte is
    * taken as the severity instead.
    */
   public int severity;
   public int state;
   /**
    * In sql70 mode this is an unsigned two-byte value read high byte first; otherwise it is one
    * unsigned byte, so 0 to 255.
    */
   public int errorNumber;
   /**
    * Kept so that buildLogin42Packet can read clientHost, appname, host, language and charset; it
    * must be assigned before that method runs.
    */
   public Properties properties;
   String host;
   int port;
   String database;
   String user;
   String password;
   String appName;
   /**
    * Starts from the "charset" property, is replaced by the reader's encoding when useCharset is
    * off, and can later be replaced by an environment-change token of type 3.
    */
   String charset;
   String language;
   /**
    * The most recent server message parsed by readMessage, whether it was an error or
    * informational message.
    */
   DriverSession lastError = null;
   /**
    * Scratch state for the value being decoded in a 0xac token: readTypeInfo sets these fields and
    * writeDataValue reads them, and they keep their values between calls.
    */
   int columnType;
   int columnLength;
   int columnScale;
   int columnPrecision;
   /**
    * Owner connection; this class reads its flags (sql70, useCharset) and writes catalog,
    * language, packetSize, charsetName and pendingData on it.
    */
   JTurboConnection connection;
  
   /**
    * Bytes from the most recent environment change of type 7; their length is the number of extra
    * bytes the descriptor and variant parsers skip after certain types. While it is empty, nothing
    * extra is skipped.
    */
   private byte[] sessionBytes = new byte[0];
   /**
    * Set by readDone to whether the last done token was final; readDoneProc leaves it untouched.
    */
   private boolean done = false;
   
   /**
    * Logs in at construction time, so a returned object is already connected. A ReconnectPacket
    * seen before the first ResultPacket makes the constructor throw that message as an exception
    * instead of returning. A missing or non-numeric "port" property makes the Integer parse throw
    * NumberFormatException before anything is sent.
    */
   public TdsSession(JTurboConnection connection, Socket socket, String statement,
         Properties properties) throws Exception {

      Packet packet;
      boolean success = true;
      ConnectPacket cpack = null;

      this.connection = connection;
      host = properties.getProperty("host");
      port = new Integer(properties.getProperty("port")).intValue();
      database = properties.getProperty("database");
      user = properties.getProperty("user");
      password = properties.getProperty("password");
      appName = properties.getProperty("appname","JTurbo 3.0.1p2 JDBC 2.1 Driver");
      charset = properties.getProperty("charset");
      language = properties.getProperty("language","us_english");
      
      this.socket = socket;
      // The properties field must be set before buildLogin42Packet runs, because that method reads
      // this.properties rather than its caller's argument.
      this.properties = properties;
      reader = new TdsPacketStream(socket);
      
      // When no charset was forced on the connection, the reader's encoding becomes both the
      // session charset and the connection's charsetName. This must happen before the login is
      // built, because the 4.2 login writes the charset string and would fail on a null one.
      if (!connection.useCharset)
         connection.charsetName = charset = reader.getEncoding();
      
      // Message type 16 carries the sql70 login layout and type 2 the older fixed 567-byte layout;
      // sendPacket only uses these numbers to label its log lines.
      if (connection.sql70) {
         sendPacket((byte) 16, buildLogin70Packet(properties), null);
      } else
         sendPacket((byte) 2, buildLogin42Packet(), null);
         
      // Reads tokens until the first ResultPacket; informational messages, environment changes and
      // similar tokens are consumed along the way. Token 0xd1 yields null, which is not a
      // ResultPacket, so the loop simply continues. Only error messages of token 0xaa come back as
      // ReconnectPacket; if several arrive, the last one is kept.
      while (!((packet = readPacket()) instanceof ResultPacket)) {
         if (packet instanceof ReconnectPacket) {
            success = false;
            cpack = (ReconnectPacket) packet;
         }
      }
      
      // readMessage builds a ReconnectPacket for token 0xaa, so cpack is non-null whenever success
      // is false here.
      if (!success) throw cpack.getSession().toException();
      // Runs only after a successful login; its boolean result is ignored, and it throws
      // SQLException on network or protocol failures.
      setDatabaseAndRun(database, statement);
   }
   
   /**
    * Builds a fixed 567-byte record in which each text field has its own slot and a length byte at
    * a fixed offset after it. Bytes that are never written stay zero.
    */
   private byte[] buildLogin42Packet() {
   
      byte[] buf = new byte[567];
      String string;
   
      // Client host comes from the clientHost property or else the driver's local address; if both
      // are null, its slot stays zero-filled with length 0.
      string = properties.getProperty("clientHost", Driver.localHostAddress);
      if (string != null) {
         // Any field longer than 30 characters is cut to its first 29; for example, a 35-character
         // value is stored as 29 bytes with a length byte of 29.
         if (string.length() > 30) string = string.substring(0, 29);
         // This deprecated String.getBytes overload copies only the low 8 bits of each char, so
         // characters above 0xFF lose their high byte.
         string.getBytes(0, string.length(), buf, 0);
         buf[30] = (byte) string.length();
      }
      
      // user and password must be non-null here; calling length() on a null would throw
      // NullPointerException before the packet is built.
      string = user;
      if (string.length() > 30) string = string.substring(0, 29);
      string.getBytes(0, string.length(), buf, 31);
      buf[61] = (byte) string.length();
      
      string = password;
      if (string.length() > 30) string = string.substring(0, 29);
      string.getBytes(0, string.length(), buf, 62);
      buf[92] = (byte) string.length();
      // The password is written a second time into a second slot at 204, with its own length byte
      // at 234.
      string.getBytes(0, string.length(), buf, 204);
      buf[234] = (byte) string.length();
      
      // Constant bytes between 118 and 130 are written the same way for every login, whatever the
      // settings.
      buf[118] = (byte) 160;
      buf[119] = (byte) 36;
      buf[120] = (byte) 106;
      buf[122] = (byte) 170;
      buf[123] = (byte) 8;
      buf[124] = (byte) 3;
      buf[125] = (byte) 1;
      buf[126] = (byte) 6;
      buf[127] = (byte) 10;
      buf[128] = (byte) 9;
      buf[129] = (byte) 1;
      buf[130] = (byte) 1;
      
      // Re-reads the appname property instead of using the appName field, with the same default,
      // so both always hold the same text.
      string = properties.getProperty("appname","JTurbo 3.0.1p2 JDBC 2.1 Driver");
      if (string.length() > 30) string = string.substring(0, 29);
      string.getBytes(0, string.length(), buf, 140);
      buf[170] = (byte) string.length();
      
      string = properties.getProperty("host", "");
      if (string.length() > 30) string = string.substring(0, 29);
      string.getBytes(0, string.length(), buf, 171);
      buf[201] = (byte) string.length();
      
      // The interface name occupies the slot at 462 with its length at 472; the neighbouring bytes
      // at 457–459, 473, 478 and 479 are constants.
      string = "JDBC";
      string.getBytes(0, string.length(), buf, 462);
      buf[472] = (byte) string.length();
      buf[457] = (byte) 2;
      buf[458] = (byte) 4;
      buf[459] = (byte) 2;
      buf[473] = (byte) 6;
      buf[478] = (byte) 13;
      buf[479] = (byte) 17;
      
      // Reassigns the language field itself, so a truncated value stays in the session after
      // login.
      language = properties.getProperty("language", language);
      if (language.length() > 30) language = language.substring(0, 29);
      language.getBytes(0, language.length(), buf, 480);
      buf[510] = (byte) language.length();
      buf[511] = (byte) 1;
      
      // The charset field is overwritten the same way; the value written into the packet is this
      // possibly truncated name.
      charset = properties.getProperty("charset", charset);
      if (charset.length() > 30) charset = charset.substring(0, 29);
      charset.getBytes(0, charset.length(), buf, 525);
      buf[555] = (byte) charset.length();
         
      try {
         charset.getBytes(charset); // test the new charset to make sure it's good
         // useCharset is switched on only when the charset name is one the JVM accepts and the
         // "charset" property was given explicitly. An unknown name throws, the exception is
         // swallowed, and useCharset is left as it was.
         if (properties.getProperty("charset") != null)
            connection.useCharset = true;
      } catch (Throwable e) {}
      
      // A three-character constant at 557 with its length at 563 closes the record.
      string = "000";
      string.getBytes(0, string.length(), buf, 557);
      buf[563] = (byte) string.length();
      
      return (buf);
      
   }
   
   /**
    * Builds an 86-byte fixed header, followed by all text fields as little-endian UCS-2 and then a
    * 32-byte authentication blob. The header holds an offset and a length for each field, and the
    * total size is written twice.
    */
   byte[] buildLogin70Packet(Properties properties) {
   
      // Offsets 36 to 71 are filled by writeLoginString in pairs of two-byte offset and two-byte
      // length; offsets 0–3 and 82–85 are filled last with the total size.
      byte[] loginData_record = new byte[86];
      StringBuffer variableData_stringBuffer = new StringBuffer();
   
      // Fixed header bytes written as constants for every sql70 login.
      loginData_record[15] = 0x06;
      loginData_record[16] = (byte)0xc5;
   
      loginData_record[24] = (byte)0xe0;
      loginData_record[25] = 0x03;
   
      loginData_record[28] = (byte)0xc4;
      loginData_record[29] = (byte)0xff;
      loginData_record[30] = (byte)0xff;
      loginData_record[31] = (byte)0xff;
   
      loginData_record[32] = 0x09;
      loginData_record[33] = 0x04;
      
      // Client host name
      String s = properties.getProperty("clientHost", Driver.localHostAddress);
      // A missing client host is sent as an empty string, so its slot still gets a valid offset
      // with length 0.
      if (s == null)
         writeLoginString(loginData_record, variableData_stringBuffer, 36, "");
      else
         writeLoginString(loginData_record, variableData_stringBuffer, 36, s);     

      // User name
      writeLoginString(loginData_record, variableData_stringBuffer, 40, user);
   
      // Password
      writeLoginString(loginData_record, variableData_stringBuffer, 44, encodeLoginString(password));
   
      // Client application name
      writeLoginString(loginData_record, variableData_stringBuffer, 48, properties.getProperty("appname","JTurbo 3.0.1p2 JDBC 2.1 Driver"));
   
      // Server name
      writeLoginString(loginData_record, variableData_stringBuffer, 52, properties.getProperty("host", ""));
   
      // Client interface name
      writeLoginString(loginData_record, variableData_stringBuffer, 60, "JDBC");
   
      // Language
      writeLoginString(loginData_record, variableData_stringBuffer, 64, properties.getProperty("language", language));
   
      // Database name
      writeLoginString(loginData_record, variableData_stringBuffer, 68, properties.getProperty("database", ""));
   
      // More header constants, placed before the blob is appended.
      loginData_record[73] = 0x60;
      loginData_record[74] = (byte)0x8c;
      loginData_record[75] = (byte)0xc2;
      loginData_record[76] = (byte)0x90;
      loginData_record[77] = 0x43;   
   
      // NTLMSSP authentication blob
      byte[] temp_byteArray = new byte[32];
      temp_byteArray[0] = (byte)'N';
      temp_byteArray[1] = (byte)'T';
      temp_byteArray[2] = (byte)'L';
      temp_byteArray[3] = (byte)'M';
      temp_byteArray[4] = (byte)'S';
      temp_byteArray[5] = (byte)'S';
      temp_byteArray[6] = (byte)'P';
      temp_byteArray[8] = (byte)0x01;
   
      temp_byteArray[12] = (byte)0x03;
      temp_byteArray[13] = (byte)0xB2;
      temp_byteArray[16] = (byte)0x02;
      temp_byteArray[18] = (byte)0x02;
   
      // The blob length stored in the blob itself is its size minus 2, so 30, written
      // little-endian at bytes 20–23.
      int blobLength = temp_byteArray.length - 2;
      temp_byteArray[20] = (byte)(blobLength);
      temp_byteArray[21] = (byte)(blobLength >> 8);
      temp_byteArray[22] = (byte)(blobLength >> 16);
      temp_byteArray[23] = (byte)(blobLength >> 24);
      temp_byteArray[28] = (byte)0x20;
   
      // Total size is 86 header bytes plus 2 bytes per buffered char plus 32 blob bytes; for
      // example, 40 chars of field text gives 86 + 80 + 32 = 198.
      byte[] login = new byte[loginData_record.length + (variableData_stringBuffer.length()*2) + temp_byteArray.length];
   
      int pos = 0;
      int length;
   
      // All headers
      System.arraycopy(loginData_record,pos,login,0,loginData_record.length);
      pos += loginData_record.length;
   
      // Variable data as UCS-2, low byte first
      char temp_char;
      // Low byte first, matching the offsets writeLoginString computed: the n-th buffered char
      // lands at 86 + 2n.
      for (int n=0; n<variableData_stringBuffer.length(); n++)
      {
         temp_char = variableData_stringBuffer.charAt(n);
         login[pos++] = (byte)temp_char;
         login[pos++] = (byte)(temp_char >> 8);
      }
   
      // The blob starts right after the variable data, so its position depends on the total text
      // length.
      System.arraycopy(temp_byteArray,0,login,pos,temp_byteArray.length);
   
      // Length of packet
      length = login.length;
      // The size goes into bytes 0–3 and again into 82–85, both little-endian; with 198 bytes each
      // group reads 198, 0, 0, 0. This must come after the header copy, or the copy would
      // overwrite it.
      login[0] = (byte)(length);
      login[1] = (byte)(length >> 8);
      login[2] = (byte)(length >> 16);
      login[3] = (byte)(length >> 24);
   
      // Same value at offset 82
      login[82] = (byte)(length);
      login[83] = (byte)(length >> 8);
      login[84] = (byte)(length >> 16);
      login[85] = (byte)(length >> 24);
   
      return login;
   
   }
   
   /**
    * Records where a field's text will sit in the finished packet, then appends the text to the
    * shared buffer. Fields must therefore be written in the same order their text is appended,
    * which is the order of calls in buildLogin70Packet.
    */
   private static void writeLoginString(byte[] loginData_record, StringBuffer variableData_stringBuffer, int offset, String value) {
   
      if (value == null) value = "";
   
      // The offset counts UCS-2 bytes already buffered past the 86-byte header. For example, a
      // first field "host1" gets offset 86 and length 5; the next field, "abc", gets offset 86 +
      // 10 = 96 and length 3.
      int x = (variableData_stringBuffer.length() * 2) + 86;
   
      // Both offset and length are stored low byte first; the length is a count of characters, not
      // bytes.
      loginData_record[offset] = (byte)x;
      loginData_record[offset + 1] = (byte)(x >>> 8);
      int len = value.length();
      loginData_record[offset + 2] = (byte)len;
      loginData_record[offset + 3] = (byte)(len >>> 8);
   
      variableData_stringBuffer.append(value);
   
   }
   
   // XORs each char with 0x5A5A and swaps the nibbles within each byte
   private static String encodeLoginString( String string )
   {
   
      StringBuffer buffer = new StringBuffer();
   
      for (int n = 0; n < string.length(); n++) {
         int x = (int) string.charAt(n);
         // Worked example for 'a' (0x0061): the XOR gives 0x5A3B, then swapping the nibbles of
         // each byte gives 0xA5B3. The password is passed through this before writeLoginString
         // buffers it.
         x = x ^ 0x5A5A;
   
         int a = (x & 0x000F);
         int b = (x & 0x00F0);
         int c = (x & 0x0F00);
         int d = (x & 0xF000);
   
         a = a << 4;
         b = b >> 4;
         c = c << 4;
         d = d >> 4;
   
         x = a | b | c | d;
   
         buffer.append((char)x);
      }
   
      return buffer.toString();
   
   }

   /**
    * Switches to databaseName if it differs from the connection's current catalog, then sends
    * statement as a type-1 message and reads its replies. Returns false if the database switch or
    * the statement produced a ReconnectPacket. Token-level failures are wrapped as SQLException
    * with a short prefix naming the cause.
    */
   public boolean setDatabaseAndRun(String databaseName, String statement)
         throws SQLException, Exception
   {
      boolean success = true;
      Packet packet;
      // This local done hides the field of the same name; readDone still updates the field for
      // every done token read in the loop below.
      boolean done = false;
   
      try {
      
         // The catalog is updated by environment-change type 1 in readEnvChange, so after a
         // successful "use" a repeated call with the same name sends nothing.
         if (databaseName != null) {
            if ((connection.catalog == null) || !connection.catalog.equals(databaseName))
               success = useDatabase(databaseName);
         }
            
         if (success) {
         
            // A null or empty statement ends the call after the database switch and reports
            // success.
            if ( (statement == null) || (statement.length() == 0))
               return true;
               
            reader.writeMessage(1,
               connection.encodeString(statement));
               
            // Reads tokens until a ResultPacket whose isFinal() is false arrives; every other
            // token, including final results, is consumed and passed over.
            while (!done) {
               packet = readPacket();
               done = ((packet instanceof ResultPacket) && !((ResultPacket)packet).isFinal());
               // A ReconnectPacket marks failure but does not stop the loop, so the remaining
               // replies are still drained from the stream.
               if (packet instanceof ReconnectPacket) success = false;
            }
            
            return success;
            
         } else {
            return false;
         }
      } catch (UnknownTokenException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown response. " + e.getMessage());
      } catch (IOException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Network problem. " + e.getMessage());
      } catch (TdsException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.getMessage());
      }
   }
   
   /**
    * Sends "use <name>" as plain SQL text and reads replies up to the first ResultPacket,
    * returning false if an error message of token 0xaa came back on the way.
    */
   private boolean useDatabase(String name)
      throws SQLException, Exception {
   
      boolean success = true;
      Packet packet;
      String statement;
   
      try {
         statement = "use " + name;
         reader.writeMessage(1, connection.encodeString(statement));
         while (!((packet = readPacket()) instanceof ResultPacket)) {
            if (packet instanceof ReconnectPacket) success = false;
         }
         return success;
      } catch (UnknownTokenException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown response. " + e.getMessage());
      } catch (IOException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Network problem. " + e.getMessage());
      } catch (TdsException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.getMessage());
      }
         
   }
   
   /**
    * Sends message type 6 with an empty body; any replies it causes must still be read through
    * readPacket.
    */
   public void sendAttention() throws Exception {
      reader.writeMessage(6, new byte[0]);
   }
   
   /**
    * Reflects only the most recent token handled by readDone; it is false before any done token
    * has been read.
    */
   public boolean isDone() {
      return done;
   }
   
   private int readLength() throws IOException, TdsException {
      return reader.readShort();
   }
   
   /**
    * Parses a server message token (0xaa, 0xab or 0xe5). Text fields are byte-counted in
    * connection.charsetName, or char-counted UCS-2 in sql70 mode. The server's message number is
    * also mapped to a five-character SQL state.
    */
   private ConnectPacket readMessage(byte type) throws IOException,
         TdsException {
   
      DriverSession s = new DriverSession();
      // The token's own length is read and discarded; the fields below are consumed one by one, so
      // their layout must match exactly.
      readLength();
      s.number = reader.readInt();
      s.state = reader.readByte();
      s.severity = reader.readByte();
   
      // Message text
      int len = reader.readShort();
      // The message length is a character count; in sql70 mode each character is two bytes, so a
      // length of 12 reads 24 bytes.
      if (!connection.sql70)
         s.message = new String(reader.readBytes(len), connection.charsetName);
      else
         s.message = decodeUcs2(reader.readBytes(len * 2));
   
      // Server name
      int len1 = reader.readByte();
      // The server-name length is a signed byte widened to int, so it is a character count in
      // sql70 mode and a byte count otherwise.
      if (!connection.sql70)
         s.serverName = new String(reader.readBytes(len1), connection.charsetName);
      else {
         int len2 = len1 * 2;
         s.serverName = decodeUcs2(reader.readBytes(len2));
      }
   
      // Procedure name
      int len2 = reader.readByte();
      if (!connection.sql70)
         s.procName = new String(reader.readBytes(len2), connection.charsetName);
      else {
         // A length byte read as negative is made positive; for example, -3 becomes 3, and 6 bytes
         // are read.
         if (len2 < 0) len2 = len2 * -1;
         int len3 = len2 * 2;
         s.procName = decodeUcs2(reader.readBytes(len3));
      }
   
      String sqlState;
      // Maps the message number to a SQL state, for example 2627 to "23000" and 208 to "S0002".
      // Each number belongs to exactly one case.
      switch (s.number) {
         case 105:
            sqlState = "37000";
            break;
         case 109:
         case 110:
            sqlState = "21S01";
            break;
         case 168:
         case 220:
         case 232:
         case 234:
         case 236:
         case 237:
         case 238:
         case 244:
         case 246:
         case 248:
         case 519:
         case 520:
         case 521:
         case 522:
         case 523:
         case 524:
         case 535:
         case 8115:
         case 10015:
            sqlState = "22003";
            break;
         case 206:
         case 235:
         case 245:
         case 247:
         case 249:
         case 256:
         case 257:
         case 305:
         case 409:
         case 518:
         case 529:
            sqlState = "22005";
            break;
         case 207:
            sqlState = "S0022";
            break;
         case 208:
            sqlState = "S0002";
            break;
         case 210:
         case 211:
         case 241:
         case 242:
         case 295:
         case 296:
         case 517:
            sqlState = "22008";
            break;
         case 213:
         case 229:
         case 230:
         case 260:
            sqlState = "42000";
            break;
         case 233:
         case 272:
         case 273:
         case 515:
         case 530:
         case 547:
         case 1505:
         case 1508:
         case 2601:
         case 2615:
         case 2626:
         case 2627:
         case 3604:
         case 3605:
            sqlState = "23000";
            break;
         case 266:
         case 277:
         case 611:
         case 628:
         case 3902:
         case 3903:
         case 3906:
         case 3908:
         case 6401:
            sqlState = "25000";
            break;
         case 310:
            sqlState = "22025";
            break;
         case 506:
         case 1010:
            sqlState = "22019";
            break;
         case 550:
            sqlState = "44000";
            break;
         case 1205:
         case 1211:
         case 2625:
         case 3309:
         case 7112:
            sqlState = "40001";
            break;
         case 3621:
            sqlState = "01000";
            break;
         case 8134:
            sqlState = "22012";
            break;
         case 8152:
            sqlState = "22001";
            break;
         case 18456:
            sqlState = "28000";
            break;
         // Numbers not listed fall back to "01000", the same state used for 3621.
         default:
            sqlState = "01000";
            break;
      }
   
      s.sqlState = sqlState;
      // A line-number byte and one more byte end the token; the second is read only to keep the
      // stream aligned.
      s.lineNumber = reader.readByte();
      reader.readByte();
      lastError = s;
      // Only token 0xaa (-86) produces a ReconnectPacket; the constructor and the run loops treat
      // that type as failure.
      if (type == -86)
         return new ReconnectPacket(type, s);
      return new ConnectPacket(type, s);
   
   }
   
   /**
    * Parses an environment-change token and applies it to the connection or session. Whatever the
    * branch, the stream ends up exactly at the end of the token thanks to the final skip.
    */
   public Packet readEnvChange() throws Exception {
   
      int length = readLength();
      // The end position is taken before the type byte is read, so skipping to endPos also drops
      // any trailing bytes this method does not parse.
      int endPos = reader.getBufferPos() + length;
      byte type = reader.readByte();
      // Masked to 0–255 so that lengths of 128 and above are not read as negative.
      int len1 = reader.readByte() & 0x00ff;
   
      // Type 7 carries raw bytes; every other type carries a new value and an old value, each
      // preceded by a one-byte length.
      if (type != 7) {
         String newValue = null;
         String oldValue = null;
      
         if (!connection.sql70)
            newValue = new String(reader.readBytes(len1), connection.charsetName);
         else
            newValue = decodeUcs2(reader.readBytes(len1 * 2));
      
         // The old value's length is read only after the new value's bytes, so both strings must
         // be fully consumed in order.
         int len2 = reader.readByte() & 0x00ff;
         if (!connection.sql70)
            oldValue = new String(reader.readBytes(len2), connection.charsetName);
         else
            oldValue = decodeUcs2(reader.readBytes(len2 * 2));
      
         switch (type) {
         
            case 1: // database
               connection.catalog = newValue;
               break;
            case 2: // language
               connection.language = newValue;
               break;
            case 3: // charset
               // A charset forced by the connection is kept; otherwise the server's new value
               // replaces the session charset.
               if (!connection.useCharset) charset = newValue;
               break;
            case 4: // packet size
               // Short.parseShort throws NumberFormatException on non-numeric text or values above
               // 32767. The new size is applied to the reader at once, so later packets are framed
               // with it.
               connection.packetSize = Short.parseShort(newValue);
               reader.setPacketSize(connection.packetSize);
               break;
            case 5:
            case 6:
               break;
            default:
               // Unrecognised types are only logged; their bytes were already consumed above.
               connection.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Unknown enviroment change: " +
                     type + ", " + oldValue + " to " + newValue);
               break;
         }
      } else {
         // Saved both here and on the connection, so later descriptor parsers skip
         // sessionBytes.length extra bytes and writeDataValue skips pendingData.length bytes.
         sessionBytes = reader.readBytes(len1);
         connection.pendingData = sessionBytes;
      }
      reader.skipBytes(endPos - reader.getBufferPos());
      // A plain Packet tagged -29 (0xe3), so callers can tell an environment change by its type.
      return new Packet((byte) -29);
      
   }
   
   /**
    * Decodes two-byte little-endian characters; for example, bytes 0x41, 0x00 give "A". It is only
    * allowed on sql70 connections.
    */
   private String decodeUcs2(byte[] b) {
   
      // Thrown outside the try, so on a non-sql70 connection this escapes to the caller instead of
      // falling back.
      if (!connection.sql70) {
         throw new IllegalStateException
                  ("Tds.readString should only be called when connection.tds7 is true");
      }
   
      try {
         StringBuffer sb = new StringBuffer(b.length / 2);
         int i = 0;
         while (i < b.length) {
            // The high byte is sign-extended by the shift, but the char cast keeps only 16 bits,
            // so bytes 0x00, 0xFF give U+FF00.
            sb.append((char) ((b[i++] & 0xFF) | (b[i++] << 8)));
         }
         return new String(sb);
      } catch (Throwable ex) {
         // With an odd byte count, the last read runs past the array and throws; the whole array
         // is then decoded with the platform default charset instead.
         return new String(b);
      }
   
   }
   
   /**
    * Reads a block of length-prefixed column names, stores them on the result metadata, then reads
    * the type descriptors that follow. The number of names fixes how many descriptors are
    * expected.
    */
   public void readColumnNames(TdsResultSet results)
         throws Exception {
   
      Vector v = new Vector();
      int position = 0;
      int end;
      int len;
      String name;
   
      // One leading byte is skipped before the two-byte block length.
      reader.skipBytes(1);
   
      // end is the total size in bytes of the name list; for example, names "id" and "name" give 3
      // + 5 = 8.
      end = reader.readShort();
      while (position < end) {
         len = (int) reader.readByte();
         // Lengths are signed bytes, so a name length of 128 or more shows up as negative and
         // aborts parsing.
         if (len < 0)
            throw new TdsException
                     ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid column name length " + len);
         // Without a forced charset, names are decoded with the platform default; otherwise the
         // session charset is used.
         if (!connection.useCharset)
            name = new String(reader.readBytes(len), 0, len);
         else
            name = new String(reader.readBytes(len), 0, len, charset);
         position += 1 + len;
         v.addElement(name);
      }
      
      String[] names = new String[v.size()];
      v.copyInto(names);
      results.metaData.columnNames = names;
   
      // One separator byte sits between the names and the descriptor block.
      reader.skipBytes(1);
      readColumnDescriptors(results);
      
   }
   
   /**
    * Parses a compute-row format token. Each column's name comes from an operator byte (0x4b
    * count, 0x4d sum, 0x4f avg, 0x51 min, 0x52 max), followed by a type descriptor like those in
    * readColumnDescriptors. It then skips to the computed end of the token.
    */
   public void readComputeResult(TdsResultSet results) throws Exception {
   
      Vector lengths = new Vector();
   
      reader.skipBytes(1);
      int end = reader.readShort();
   
      // Turns the relative length into an absolute buffer position, so the final skip lands at the
      // token end however much was parsed.
      end += reader.getBufferPos();
   
      // A two-byte field before the column count is read and ignored.
      reader.readShort();
   
      // A signed byte count; values above 127 arrive negative and are rejected.
      byte colCount = reader.readByte(); // number of compute columns
      if (colCount < 0)
         throw new TdsException
                  ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid column count " + colCount);
   
      results.metaData.columnNames = new String[colCount];
   
      int bytes = 0;
      int retColCount = 0;
   
      results.metaData.columnTypes = new int[colCount];
      results.metaData.columnSizes = new int[colCount];
      results.metaData.columnScales = new int[colCount];
      results.metaData.columnPrecisions = new int[colCount];
      results.metaData.columnFlags = new int[colCount];
      results.metaData.columnSubtypes = new int[colCount];
   
      for (int counter = 0; counter < colCount; counter++) {
         int scale = 0;
         int precision = 0;
         switch (reader.readByte()) {
            case (byte) 0x4b:
               results.metaData.columnNames[counter] = "count";
               break;
            case (byte) 0x4d:
               results.metaData.columnNames[counter] = "sum";
               break;
            case (byte) 0x4f:
               results.metaData.columnNames[counter] = "avg";
               break;
            case (byte) 0x51:
               results.metaData.columnNames[counter] = "min";
               break;
            case (byte) 0x52:
               results.metaData.columnNames[counter] = "max";
               break;
            // Any other operator byte leaves that column's name null.
            default:
               break;
         }
         // One byte after the operator is skipped; readComputeDescriptors skips two at this point
         // instead.
         reader.skipBytes(1);
         
         int userType = reader.readShort();
         int colFlags = reader.readShort();
         bytes += 4;
         // The type is stored unsigned (0–255) in the metadata, but the switch below casts it back
         // to a signed byte so that cases such as -91 match 0xA5.
         int tdsType = reader.readByte() & 0xFF;
         bytes++;
         int fixedLen;
         switch ((byte) tdsType) {
            case -91:
            case -89:
            case -83:
            case -81:
               fixedLen = reader.readShort();
               bytes += 2;
               break;
            case -25:
            case -17:
               fixedLen = reader.readShort() / 2;
               bytes += 2;
               break;
            case 34:
            case 35:
            case 99: {
               fixedLen = reader.readInt();
               // For type 99 the length is halved, turning a byte count into a character count;
               // for example, 8000 becomes 4000.
               if ((byte) tdsType == 99) fixedLen = fixedLen / 2;
               bytes += 4;
               int name_len = reader.readShort();
               bytes += 2;
               // The table name is read as pairs of bytes in sql70 mode and as single bytes
               // otherwise; a later text column's table name overwrites an earlier one.
               if (connection.sql70) {
                  StringBuffer sb = new StringBuffer(name_len);
                  for (int X = 0, toRead = name_len * 2; X < toRead; X += 2) {
                     byte b1 = reader.readByte();
                     byte b2 = reader.readByte();
                     sb.append((char) ((b1 & 0xFF) | (b2 << 8)));
                  }
                  results.metaData.tableName = sb.toString();
               } else if (connection.useCharset) {
                  results.metaData.tableName = new String(reader.readBytes(name_len), 0, name_len, charset);
               } else {
                  results.metaData.tableName = new String(reader.readBytes(name_len), 0, name_len);
               }
               bytes += name_len;
               break;
            }
            case 36:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
            case 110:
            case 111:
               fixedLen = reader.readByte() & 0xFF;
               bytes++;
               break;
            case 48:
            case 50:
               fixedLen = 1;
               break;
            case 52:
               fixedLen = 2;
               break;
            case 56:
            case 58:
            case 59:
            case 122:
               fixedLen = 4;
               scale = 4;
               break;
            case 60:
            case 61:
            case 62:
               fixedLen = 8;
               scale = 4;
               break;
            case 106:
            case 108:
               fixedLen = reader.readByte() & 0xff;
               precision = reader.readByte() & 0xff;
               scale = reader.readByte() & 0xff;
               bytes += 3;
               break;
            default:
               fixedLen = fixedLengthOf((byte) tdsType);
               break;
         }
         
         results.metaData.columnTypes[retColCount] = tdsType;
         results.metaData.columnSizes[retColCount] = fixedLen;
         results.metaData.columnScales[retColCount] = scale;
         results.metaData.columnPrecisions[retColCount] = precision;
         results.metaData.columnFlags[retColCount] = colFlags;
         results.metaData.columnSubtypes[retColCount] = userType;
         retColCount++;
      }
   
      // Drops whatever remains of the token after the last column.
      reader.skipBytes(end - reader.getBufferPos()); // skip extra
   
   }
   
   /**
    * Reads one fixed descriptor per column name already stored. The loop stops when the byte count
    * consumed reaches the header size, not when the column count is reached.
    */
   private void readColumnDescriptors(TdsResultSet results)
         throws Exception {
   
      // end is a byte count. For example, one type-56 column (5 bytes) plus one type-39 column (6
      // bytes) gives 11.
      int end = reader.readShort(); // header size
   
      int colCount = results.metaData.columnNames.length;
   
      results.metaData.columnTypes = new int[colCount];
      results.metaData.columnSizes = new int[colCount];
      results.metaData.columnScales = new int[colCount];
      results.metaData.columnPrecisions = new int[colCount];
      results.metaData.columnFlags = new int[colCount];
      results.metaData.columnSubtypes = new int[colCount];
   
      int bytes = 0;
      int i = 0;
      while (bytes < end) {
         // More descriptor bytes than names fails here, before the arrays would overflow.
         if (i >= colCount)
            throw new TdsException
                     ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Column descriptors exceed column count " + colCount);
         int scale = 0;
         int precision = 0;
         
         // Every descriptor starts with a user type, flags and a type byte: 5 bytes in total,
         // added to bytes below.
         int userType = reader.readShort();
         int colFlags = reader.readShort();
         int tdsType = reader.readByte() & 0x00ff;
         bytes += 5;
      
         int fixedLen;
         // Types cast to -91, -89, -83 and -81 carry a two-byte length; -25 and -17 carry a
         // two-byte byte count that is halved into characters.
         switch ((byte) tdsType) {
            case -91:
            case -89:
            case -83:
            case -81:
               fixedLen = reader.readShort();
               bytes += 2;
               break;
            case -25:
            case -17:
               fixedLen = reader.readShort() / 2;
               bytes += 2;
               break;
            case 34:
            case 35:
            case 99: {
               fixedLen = reader.readInt();
               if ((byte) tdsType == 99) fixedLen = fixedLen / 2;
               bytes += 4;
               int colNameLen = reader.readShort();
               bytes += 2;
               // Unlike the other descriptor readers, this one always decodes the table name with
               // connection.charsetName.
               results.metaData.tableName = new String(reader.readBytes(colNameLen), 0, colNameLen,
                     connection.charsetName);
               bytes += colNameLen;
               break;
            }
            case 36:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
            case 110:
            case 111:
               fixedLen = reader.readByte() & 0xFF;
               bytes++;
               break;
            case 48:
            case 50:
               fixedLen = 1;
               break;
            case 52:
               fixedLen = 2;
               break;
            case 56:
            case 58:
            case 59:
            case 122:
               fixedLen = 4;
               scale = 4;
               break;
            case 60:
            case 61:
            case 62:
               fixedLen = 8;
               scale = 4;
               break;
            case 106:
            case 108:
               fixedLen = reader.readByte() & 255;
               precision = reader.readByte() & 255;
               scale = reader.readByte() & 255;
               bytes += 3;
               break;
            // Types with no length in the stream get their size from fixedLengthOf, which throws
            // for any type it does not list.
            default:
               fixedLen = fixedLengthOf((byte) tdsType);
               break;
         }
         results.metaData.columnTypes[i] = tdsType;
         results.metaData.columnSizes[i] = fixedLen;
         results.metaData.columnScales[i] = scale;
         results.metaData.columnPrecisions[i] = precision;
         results.metaData.columnFlags[i] = colFlags;
         results.metaData.columnSubtypes[i] = userType;
         i++;
      }
   
   }
   
   /**
    * Reads a column-metadata token in which each column's descriptor is followed by its UCS-2
    * name. Because the names go through decodeUcs2, this method only works on sql70 connections.
    * It also allocates the per-column sql_variant lists that readSqlVariantMeta fills row by row.
    */
   public void readColumnDescriptorsWithNames(TdsResultSet results)
         throws Exception {
   
      reader.skipBytes(1);
      int colCount = reader.readShort(); // column count
   
      // A count of -1 means the token carries no column data; the method returns and leaves the
      // previous metadata untouched.
      if (colCount == -1)
         return;
      if (colCount < 0)
         throw new TdsException
                  ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid column count " + colCount);
   
      results.metaData.columnNames = new String[colCount];
      results.metaData.columnTypes = new int[colCount];
      // One Vector per column, left null until the first sql_variant value of that column is read.
      results.metaData.variantTypes = new Vector[colCount];
      results.metaData.variantScales = new Vector[colCount];
      results.metaData.columnSizes = new int[colCount];
      results.metaData.columnScales = new int[colCount];
      results.metaData.columnPrecisions = new int[colCount];
      results.metaData.columnFlags = new int[colCount];
      results.metaData.columnSubtypes = new int[colCount];
   
      for (int counter = 0; counter < colCount; counter++) {
   
         int scale = 0;
         int precision = 0;
   
         int userType = reader.readShort();
         int colFlags = reader.readShort();
         int tdsType = reader.readByte() & 0x00ff;
   
         int fixedLen;
         switch ((byte) tdsType) {
            case -91:
            case -83:
               fixedLen = reader.readShort();
               break;
            // Types cast to -89, -81, -25 and -17 are followed by as many extra bytes as
            // sessionBytes holds, which are read and dropped.
            case -89:
            case -81:
               fixedLen = reader.readShort();
               reader.readBytes(sessionBytes.length);
               break;
            case -25:
            case -17:
               fixedLen = reader.readShort() / 2;
               reader.readBytes(sessionBytes.length);
               break;
            case 34:
            case 35:
            case 99: {
               fixedLen = reader.readInt();
               if ((byte) tdsType == 99) fixedLen = fixedLen / 2;
               // Type 34 has no extra session bytes before its table name; types 35 and 99 do.
               if ((byte) tdsType != 34) reader.readBytes(sessionBytes.length);
               int textNameLen = reader.readShort();
               if (connection.sql70) {
                  StringBuffer sb = new StringBuffer(textNameLen);
                  // textNameLen counts characters, so twice as many bytes are read in sql70 mode.
                  for (int X = 0; X < textNameLen; X++) {
                     sb.append((char) ((reader.readByte() & 0xFF) | (reader.readByte() << 8)));
                  }
                  results.metaData.tableName = sb.toString();
               } else if (connection.useCharset) {
                  results.metaData.tableName = new String(reader.readBytes(textNameLen),0,textNameLen,connection.charsetName);
               } else {
                  results.metaData.tableName = new String(reader.readBytes(textNameLen),0,textNameLen);
               }
               break;
            }
            case 36:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
               fixedLen = reader.readByte() & 0xFF;
               break;
            case 48:
            case 50:
               fixedLen = 1;
               break;
            case 52:
               fixedLen = 2;
               break;
            case 56:
            case 58:
            case 59:
            case 122:
               fixedLen = 4;
               scale = 4;
               break;
            case 60:
            case 62:
            case 127:
               fixedLen = 8;
               scale = 4;
               break;
            case 61:
               fixedLen = 8;
               scale = 3;
               break;
            // Type 98 has a two-byte length followed by two bytes that are skipped.
            case 98:
               fixedLen = reader.readShort();
               reader.skipBytes(2);
               break;
            case 106:
            case 108:
               fixedLen = reader.readByte() & 0xFF;
               precision = reader.readByte() & 0xFF;
               scale = reader.readByte() & 0xFF;
               break;
            case 110:
               fixedLen = reader.readByte() & 0xFF;
               scale = 4;
               break;
            case 111:
               fixedLen = reader.readByte() & 0xFF;
               // Type 111 gets scale 3 only for an 8-byte length; other lengths keep scale 0.
               if (fixedLen == 8) scale = 3;
               break;
            default:
               fixedLen = fixedLengthOf((byte) tdsType);
               break;
         }
   
         results.metaData.columnTypes[counter] = tdsType;
         results.metaData.columnSizes[counter] = fixedLen;
         results.metaData.columnScales[counter] = scale;
         results.metaData.columnPrecisions[counter] = precision;
         results.metaData.columnFlags[counter] = colFlags;
         results.metaData.columnSubtypes[counter] = userType;
         // The name length is a character count; for example, 4 reads 8 bytes.
         int len_name = reader.readByte() & 0xFF;
         results.metaData.columnNames[counter] = decodeUcs2(reader.readBytes(len_name * 2));
      }
   
   }
   
   /**
    * Parses a compute-column descriptor token. It skips the by-column list, names each column from
    * its operator byte, reads its type descriptor, and skips each column's trailing name.
    */
   public void readComputeDescriptors(TdsResultSet results)
         throws Exception {
   
      reader.skipBytes(1);
      int colCount = reader.readShort();
   
      // A two-byte field is ignored; the following byte is the number of two-byte by-column
      // entries to skip.
      reader.readShort();
      byte byColCount = reader.readByte();
      // colCount is only checked after the by-column count has been read, so those bytes are
      // already consumed when it throws.
      if (colCount < 0)
         throw new TdsException
                  ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid column count " + colCount);
   
      for (int i = 0; i < byColCount; i++)
         reader.skipBytes(2);
   
      results.metaData.columnNames = new String[colCount];
   
      int bytes = 0;
      int retColCount = 0;
   
      results.metaData.columnTypes = new int[colCount];
      results.metaData.columnSizes = new int[colCount];
      results.metaData.columnScales = new int[colCount];
      results.metaData.columnPrecisions = new int[colCount];
      results.metaData.columnFlags = new int[colCount];
      results.metaData.columnSubtypes = new int[colCount];
   
      for (int counter = 0; counter < colCount; counter++) {
         int scale = 0;
         int precision = 0;
         // Operator bytes map to names as in readComputeResult; any other byte leaves the name
         // null.
         switch (reader.readByte()) {
            case (byte) 0x4b:
               results.metaData.columnNames[counter] = "count";
               break;
            case (byte) 0x4d:
               results.metaData.columnNames[counter] = "sum";
               break;
            case (byte) 0x4f:
               results.metaData.columnNames[counter] = "avg";
               break;
            case (byte) 0x51:
               results.metaData.columnNames[counter] = "min";
               break;
            case (byte) 0x52:
               results.metaData.columnNames[counter] = "max";
               break;
            default:
               break;
         }
         reader.skipBytes(2);
   
         int userType = reader.readShort();
         int colFlags = reader.readShort();
         bytes += 4;
         int tdsType = reader.readByte() & 0x00ff;
         bytes++;
      
         int fixedLen;
         switch ((byte) tdsType) {
            case -91:
            case -83:
               fixedLen = reader.readShort();
               bytes += 2;
               break;
            case -89:
            case -81:
               fixedLen = reader.readShort();
               bytes += 2;
               reader.readBytes(sessionBytes.length);
               bytes += sessionBytes.length;
               break;
            case -25:
            case -17:
               fixedLen = reader.readShort() / 2;
               bytes += 2;
               reader.readBytes(sessionBytes.length);
               bytes += sessionBytes.length;
               break;
            case 34:
            case 35:
            case 99: {
               fixedLen = reader.readInt();
               if ((byte) tdsType == 99) fixedLen = fixedLen / 2;
               if ((byte) tdsType != 34) reader.readBytes(sessionBytes.length);
               bytes += 4 + sessionBytes.length;
               int colNameLen = reader.readShort();
               bytes += 2;
               if (connection.sql70) {
                  StringBuffer sb = new StringBuffer(colNameLen);
                  for (int X = 0, toRead = colNameLen * 2; X < toRead; X += 2) {
                     byte b1 = reader.readByte();
                     byte b2 = reader.readByte();
                     sb.append((char) ((b1 & 0xFF) | (b2 << 8)));
                  }
                  results.metaData.tableName = sb.toString();
               } else if (connection.useCharset) {
                  results.metaData.tableName = new String(reader.readBytes(colNameLen),0,colNameLen,connection.charsetName);
               } else {
                  results.metaData.tableName = new String(reader.readBytes(colNameLen),0,colNameLen);
               }
               bytes += colNameLen;
               break;
            }
            case 36:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
               fixedLen = reader.readByte() & 0xFF;
               bytes++;
               break;
            case 48:
            case 50:
               fixedLen = 1;
               break;
            case 52:
               fixedLen = 2;
               break;
            case 56:
            case 58:
            case 59:
            case 122:
               fixedLen = 4;
               scale = 4;
               break;
            case 60:
               fixedLen = 8;
               scale = 4;
               break;
            case 61:
               fixedLen = 8;
               scale = 3;
               break;
            case 62:
            case 127:
               fixedLen = 8;
               scale = 4;
               break;
            case 106:
            case 108:
               fixedLen = reader.readByte() & 0xFF;
               precision = reader.readByte() & 0xFF;
               scale = reader.readByte() & 0xFF;
               bytes += 3;
               break;
            case 110:
               fixedLen = reader.readByte() & 0xFF;
               scale = 4;
               bytes++;
               break;
            case 111:
               fixedLen = reader.readByte() & 0xFF;
               bytes++;
               if (fixedLen == 8) scale = 3;
               break;
            default:
               fixedLen = fixedLengthOf((byte) tdsType);
               break;
         }
         results.metaData.columnTypes[retColCount] = tdsType;
         results.metaData.columnSizes[retColCount] = fixedLen;
         results.metaData.columnScales[retColCount] = scale;
         results.metaData.columnPrecisions[retColCount] = precision;
         results.metaData.columnFlags[retColCount] = colFlags;
         results.metaData.columnSubtypes[retColCount] = userType;
         // Each column ends with a length-prefixed name that is skipped, two bytes per character
         // in sql70 mode.
         int skipped = reader.readByte() & 0xFF;
         reader.skipBytes(connection.sql70 ? skipped * 2 : skipped);
         retColCount++;
      }
   
   }
   
   /**
    * Reads a list of parameter names framed by a two-byte total length, with single-byte charset
    * names or char-counted UCS-2 names in sql70 mode.
    */
   public StringListPacket readParamNames() throws IOException, TdsException {
   
      String param_name = null;
      int param_name_len = -1;
   
      Vector v = new Vector();
   
      int position = 0;
   
      int len = reader.readShort();
   
      // Each non-sql70 name is a signed length byte followed by that many bytes; position counts
      // the bytes consumed against len.
      if (!connection.sql70) {
         while (position < len) {
            param_name_len = (int) reader.readByte();
            position++;
            param_name = new String(reader.readBytes(param_name_len),connection.charsetName);
            position += param_name_len;
            v.addElement(param_name);
         }
      } else {
         while (position < len) {
            int ch = reader.peekByte();
            // In sql70 mode a leading byte of value 1 is consumed as a prefix, unless the whole
            // list is 4 bytes long.
            if ((ch == 1) && (len != 4)) {
               reader.skipBytes(1);
               position++;
            }
            
            param_name_len = reader.readShort();
            param_name = decodeUcs2(reader.readBytes(param_name_len * 2));
            // For example, a 2-character name advances position by 2 + 4 = 6.
            position = position + 2 + param_name_len * 2;
            v.addElement(param_name);
         }
      }
   
      return new StringListPacket(v);
      
   }
   
   /**
    * Reads the 8-byte body of a done token: a status byte, 3 skipped bytes and a four-byte update
    * count. It also records in the done field whether this was the final one.
    */
   public ResultPacket readDone(byte code) throws TdsException, IOException {
   
      byte status = reader.readByte();
   
      reader.skipBytes(3);
   
      int updateCount = reader.readInt();

      ResultPacket packet = new ResultPacket(code, status, updateCount);
      done = packet.isFinal();
      return packet;
      
   }
   
   /**
    * Same layout as readDone, for token 0xff, but it returns a StatusPacket and leaves the done
    * field alone.
    */
   private StatusPacket readDoneProc(byte code) throws TdsException, IOException {
   
      byte status = reader.readByte();
      reader.skipBytes(3);
      int updateCount = reader.readInt();
      return new StatusPacket(code, status, updateCount);
      
   }
   
   /**
    * Reads exactly one token byte and dispatches it to its parser, which consumes the rest of the
    * token. Returns null for 0xd1, which has no body here, and throws UnknownTokenException for
    * any token not listed.
    */
   public Packet readPacket() throws Exception {
   
      Packet packet = null;
   
      byte t = reader.readByte();
      switch (t) {
      
         case -92: /* 0xa4 */
            packet = readParamNames();
            break;
   
         // Each entry is a length byte and a two-byte little-endian value. Values below 8194 are
         // stored as Integers; otherwise a length byte and that many UCS-2 characters follow, and
         // the marker 0x7fffffff is stored in their place.
         case -91: { /* 0xa5 */
            Vector colName = new Vector();
            int len = reader.readShort();
            byte[] data = null;
            try {
               data = reader.readBytes(len);
               int position = 0;
               while (position < len) {
                  byte len1 = data[position++];
                  // For example, bytes 0x05, 0x00 give 5; a high byte of 0x80 or more makes the
                  // short negative, which also counts as below 8194.
                  short infos = (short) ((data[position++] & 0x00ff) + (data[position++] << 8));
                  if (infos < 8194) {
                     colName.addElement(new Integer(infos));
                     continue;
                  }
                  int colNameLen = data[position++] & 0x00ff;
                  byte[] nameBytes = new byte[colNameLen * 2];
                  System.arraycopy(data, position, nameBytes, 0, colNameLen * 2);
                  position += colNameLen * 2;
                  decodeUcs2(nameBytes);
                  colName.addElement(new Integer(0x7fffffff));
               }
            } catch (Throwable e) {
               // Any parse failure is reported on standard output with a hex dump of the raw
               // bytes. Entries already collected are kept, and the token is treated as read,
               // since all its bytes were taken up front.
               System.out.println("JTurbo DEBUG: failed to parse the following column table name subpacket:");
               if (data == null)
                  System.out.println("failed to get subpacket bytes");
               else
                  System.out.println(HexDump.hexDump(data, data.length));
               e.printStackTrace();
            }
            
            packet = new VectorPacket(colName);
            break;
         }
   
         // 0xa9 and 0xae bodies are skipped using their two-byte length; only the Packet type
         // tells them apart.
         case -87: /* 0xa9 */
            reader.skipBytes(reader.readShort());
            packet = new NoDataPacket();
            break;
            
         case -86: /* 0xaa */
         case -85: /* 0xab */
         case -27: /* 0xe5 */
            packet = readMessage(t);
            break;
            
         // Parses a token holding a skipped name and a series of typed values. Only the first
         // value is kept as a DataPacket; later values are decoded and thrown away, just to
         // consume their bytes.
         case -84: { /* 0xac */
            int length3 = readLength();
            byte namelen = reader.readByte();
            reader.skipBytes(namelen);
            // Bytes left after the name, for example a length of 20 with a 3-byte name leaves 16,
            // and after the 5 skipped bytes 11 remain for values.
            int nameLength2 = (length3 - 1 - namelen);
            reader.skipBytes(5);
            int newlen = nameLength2 - 5;
            while (newlen > 0) {
               columnType = reader.readByte() & 0x00ff;
               newlen--;
               // A type byte of 0 is handled as type -91.
               if (columnType == 0) columnType = -91;
               // Both helpers return how many bytes they consumed, and those counts drive the
               // loop; a miscount would leave the stream misaligned.
               newlen -= readTypeInfo();
               ByteArrayOutputStream byteStream = new ByteArrayOutputStream(0);
               newlen -= writeDataValue(columnType, columnScale, byteStream);
               // An empty first value still becomes a DataPacket, with null data, and later values
               // never replace it.
               if (packet == null) {
                  if (byteStream.size() == 0) {
                     packet = new DataPacket((byte) -84, null);
                     continue;
                  }
                  packet = new DataPacket((byte) -84, byteStream.toByteArray());
               }
            }
            break;
         }
            
         // Parses a token whose fields go into the public name, severity, state and errorNumber
         // fields; the Packet returned only carries the token type.
         case -83: { /* 0xad */
            reader.readShort();
            reader.skipBytes(5);
            int name_size = reader.readByte() & 0x00ff;
            if (!connection.sql70)
               name = new String(reader.readBytes(name_size),connection.charsetName);
            else
               name = decodeUcs2(reader.readBytes(name_size * 2));
            byte lastSev = reader.readByte();
            if (lastSev == 95)
               severity = reader.readByte();
            else
               severity = lastSev;
               
            state = reader.readByte();
            // sql70 uses an unsigned two-byte number read high byte first; otherwise one unsigned
            // byte.
            errorNumber = (connection.sql70)? readUnsignedShort() : reader.readByte() & 0xff;
            packet = new Packet((byte) -83);
            break;
         }
   
         case -82: /* 0xae */
            reader.skipBytes(reader.readShort());
            packet = new PingPacket();
            break;
   
         // Nothing beyond the token byte is read, and packet stays null.
         case -47: /* 0xd1 */
            break;
      
         case -29: /* 0xe3 */
            packet = readEnvChange();
            break;
   
         case -3: /* 0xfd */
         case -2: /* 0xfe */
            packet = readDone(t);
            break;
   
         case -1: /* 0xff */
            packet = readDoneProc(t);
            break;

         case 121: /* 0x79 */
            packet = readSizePacket();
            break;
            
         case 124: /* 0x7c */
            packet = readReturnStatus();
            break;

         default:
            throw new UnknownTokenException(t);
      }
   
      return packet;
   
   }
   
   /**
    * Reads two bytes high byte first; for example, 0x01, 0x02 gives 258.
    */
   private int readUnsignedShort() throws Exception {
      return ((reader.readByte() & 0xff) << 8) + (reader.readByte() & 0xff);
   }
   
   /**
    * Reads one column value of the given type and returns its raw bytes, or null when the length
    * read is zero or negative. In sql70 mode some empty values come back as an empty array instead
    * of null.
    */
   public byte[] readDataValue(TdsResultSet results, int index, int tdsType)
         throws Exception {
   
      int len;
      switch ((byte) tdsType) {
         case -91:
         case -83:
            len = reader.readShort();
            break;
         case -89:
         case -81:
         case -25:
         case -17:
            len = reader.readShort();
            // An empty sql70 value of these types returns an empty array, so it can be told apart
            // from a SQL NULL.
            if ((len == 0) && (connection.sql70)) {
               return new String("").getBytes();
            }
            break;
         case 34:
            // A non-zero first byte means a value is present: 25 bytes before a four-byte length
            // are skipped. A zero byte alone means NULL.
            if (reader.peekByte() != 0) {
               reader.skipBytes(25);
               len = reader.readInt();
               if (len < 0) {
                  connection.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: negative image size: " + len);
                  len = 0;
               }
            } else {
               reader.skipBytes(1);
               len = 0;
            }
            break;
         case 35:
         case 99:
            if (reader.peekByte() != 0) {
               reader.skipBytes(25);
               len = reader.readInt();
               if (len < 0) {
                  connection.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: negative text/ntext size: " + len);
                  len = 0;
               }
            } else {
               reader.skipBytes(1);
               len = 0;
               if (connection.sql70) {
                  return new String("").getBytes();
               }
            }
            break;
         case 36:
         case 37:
         case 45:
            // Types 36, 37 and 45 read the length unsigned (0–255); the signed reads below turn a
            // 0xFF length into -1, which returns null.
            len = reader.readByte() & 255;
            break;
         case 38:
         case 104:
         case 111:
            len = reader.readByte();
            break;
         case 39:
         case 47:
            len = reader.readByte() & 255;
            if ((len == 0) && (connection.sql70)) {
               return new String("").getBytes();
            }
            break;
         case 48:
         case 50:
            len = 1;
            break;
         case 52:
            len = 2;
            break;
         case 56:
         case 58:
         case 59:
         case 122:
            len = 4;
            break;
         case 60:
         case 61:
         case 62:
         case 127:
            len = 8;
            break;
         case 98:
            // The sql_variant header is parsed first; the length it returns is the size of the
            // data that follows.
            len = readSqlVariantMeta(results, index);
            break;
         case 106:
         case 108:
            len = reader.readByte();
            break;
         case 109:
            len = reader.readByte();
            break;
         case 110:
            len = reader.readByte();
            break;
         default:
            throw new SQLException
                     ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown datatype:" + tdsType);
      }
   
      // For fixed-size types len is always positive, so only types with a length in the stream can
      // yield null.
      if (len > 0) {
         return reader.readBytes(len);
      } else {
         return null;
      }
   
   }
   
   /**
    * Parses the header of one sql_variant value: it appends the value's base type and scale to
    * this column's lists and returns the size of the data that follows. It needs variantTypes and
    * variantScales to have been allocated by readColumnDescriptorsWithNames.
    */
   private int readSqlVariantMeta(TdsResultSet results, int index)
         throws Exception {
   
      byte scale = 0;
   
      int variantLen = reader.readShort();
      reader.skipBytes(2);
      byte tdsType2 = reader.readByte();
      // The lists for a column are created on its first value; after that each row adds one type
      // and one scale, so the entries line up with rows read in order.
      if (results.metaData.variantTypes[index] == null) {
         results.metaData.variantTypes[index] = new Vector();
         results.metaData.variantScales[index] = new Vector();
      }
      results.metaData.variantTypes[index].addElement(new Integer(tdsType2));
   
      // One byte after the base type is skipped.
      reader.skipBytes(1);
   
      int vlen;
      switch (tdsType2) {
         case -91:
         case -83:
            vlen = reader.readShort();
            break;
         case -89:
         case -81:
         case -25:
         case -17:
            // These base types are preceded by as many bytes as sessionBytes holds, skipped before
            // the two-byte length.
            reader.skipBytes(sessionBytes.length);
            vlen = reader.readShort();
            break;
         case 36:
            vlen = 16;
            break;
         case 48:
         case 50:
            vlen = 1;
            break;
         case 52:
            vlen = 2;
            break;
         case 56:
         case 58:
         case 59:
         case 122:
            vlen = 4;
            break;
         case 60:
         case 61:
         case 62:
         case 127:
            vlen = 8;
            break;
         case 106:
         case 108:
            reader.readByte(); // precision
            scale = reader.readByte();
            // For decimal bases, the data length is the total variant length minus 4; for example,
            // 9 gives 5.
            vlen = variantLen - 4;
            break;
         default:
            String msg =
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unsupported sql_variant datatype in readDataObj:"
                  + tdsType2;
            throw new SQLException(msg);
      }
   
      // Scale stays 0 for every base type other than 106 and 108.
      results.metaData.variantScales[index].addElement(new Integer(scale));
      return vlen;
   }
   
   /**
    * Decodes one value from the stream and appends its bytes to byteStream; decimals are written
    * as their text form. Returns the number of bytes consumed, counting length prefixes but not
    * the type info, which readTypeInfo already counted.
    */
   private int writeDataValue(int tdsType, int scale, ByteArrayOutputStream byteStream)
         throws Exception {
   
      byte[] data;
      int len = 0;
      int totalLen = 0;
      switch ((byte) tdsType) {
         case -91:
            // For type -91, a columnLength of 0 (set by readTypeInfo) means a one-byte length;
            // otherwise the length is two bytes.
            if (columnLength == 0)  {
               len = reader.readByte();
               totalLen++;
               break;
            }
            len = reader.readShort();
            totalLen += 2;
            break;
         case -83:
            len = reader.readShort();
            totalLen += 2;
            break;
         case -89:
         case -81:
         case -25:
         case -17:
            // connection.pendingData is set with sessionBytes by environment change type 7, and
            // that many bytes are skipped here.
            reader.skipBytes(connection.pendingData.length);
            totalLen += connection.pendingData.length;
            len = reader.readShort();
            totalLen += 2;
            break;
         case 34:
         case 35:
         case 99:
            // Present values have 25 skipped bytes and an eight-byte length, 33 bytes of prefix in
            // total. A zero first byte means NULL and returns after one byte, with nothing
            // written.
            if (reader.peekByte() != 0) {
               reader.skipBytes(25);
               len = (int) reader.readLong();
               totalLen += 25 + 8;
               if (len < 0) {
                  connection.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: negative text/ntext/image size: " + len);
                  len = 0;
               }
            } else {
               reader.skipBytes(1);
               totalLen++;
               return totalLen;
            }
            break;
         case 36:
         case 37:
         case 39:
         case 45:
         case 47:
            len = reader.readByte() & 255;
            totalLen++;
            break;
         case 38:
         case 104:
         case 111:
            len = reader.readByte();
            totalLen++;
            break;
         case 48:
         case 50:
            len = 1;
            break;
         case 52:
            len = 2;
            break;
         case 56:
            len = 4;
            break;
         case 58:
            len = 4;
            break;
         case 59:
            len = 4;
            break;
         case 60:
            len = 8;
            break;
         case 61:
            len = 8;
            break;
         case 62:
         case 127:
            len = 8;
            break;
         case 106:
         case 108:
            // Decimal layout: a length byte, then one sign byte and a little-endian magnitude. A
            // length of 0 means NULL and writes nothing.
            len = reader.readByte();
            totalLen++;
            if (len < 0)
               throw new TdsException
                        ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid decimal length " + len);
            byte[] b = reader.readBytes(len);
            totalLen += len;
            if (len == 0) return totalLen;
            // little-endian magnitude after the sign byte
            byte[] b2 = new byte[len - 1];
            for (int X = 0; X < b2.length; X++) {
               b2[X] = b[len - X - 1];
            }
            byte sign = b[0];
            // A sign byte of 0 gives signum -1 (negative), and 1 gives a positive value.
            if (sign == 0) sign = (byte) -1;
            // Example with length 5, bytes 1, 0x39, 0x30, 0, 0 and scale 2: the reversed magnitude
            // is 0x00003039 = 12345, written as "123.45".
            BigInteger bi = new BigInteger(sign, b2);
            int dec = scale;
            BigDecimal bd = new BigDecimal(bi, dec);
            data = bd.toString().getBytes();
            byteStream.write(data, 0, data.length);
            return totalLen;
         case 109:
            len = reader.readByte();
            totalLen++;
            break;
         case 110:
            len = reader.readByte();
            totalLen++;
            break;
         case 122:
            len = 4;
            break;
         default:
            String msg = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown datatype:" + tdsType;
            throw new SQLException(msg);
      }
   
      // Positive lengths read and copy the raw bytes; a zero length writes an empty array, so
      // nothing is added.
      if (len > 0) {
         data = reader.readBytes(len);
         totalLen += len;
         byteStream.write(data, 0, data.length);
      } else if (len == 0) {
         data = new String("").getBytes();
         byteStream.write(data, 0, data.length);
      }
         
      return totalLen;
   }
   
   /**
    * Reads the type-specific info after a value's type byte into columnLength, columnScale and
    * columnPrecision, and returns how many bytes it consumed. Types with no info return 0. Fields
    * a type does not set keep their earlier values.
    */
   private int readTypeInfo() throws Exception {
   
      int len = 0;
      switch ((byte) columnType) {
         case -91:
         case -89:
         case -83:
         case -81:
            columnLength = reader.readShort();
            len = 2;
            break;
         // Type -31 has an eight-byte length.
         case -31:
            columnLength = (int) reader.readLong();
            len = 8;
            break;
         case -25:
         case -17:
            columnLength = reader.readShort() / 2;
            len = 2;
            break;
         case 34:
         case 35:
         case 99: {
            columnLength = (int) reader.readLong();
            if ((byte) columnType == 99) columnLength = columnLength / 2;
            // A length-prefixed name follows; it is read only to consume it. The byte total is 8 +
            // 1 + its length.
            int ch = reader.readByte() & 0x00ff;
            if (ch > 0) {
               new String(reader.readBytes(ch));
            }
            len = 9 + ch;
            break;
         }
         case 36:
         case 37:
         case 38:
         case 39:
         case 45:
         case 47:
         case 103:
         case 104:
         case 109:
            columnLength = reader.readByte() & 255;
            len = 1;
            break;
         case 48:
         case 50:
            columnLength = 1;
            break;
         case 52:
            columnLength = 2;
            break;
         case 56:
         case 58:
         case 59:
         case 122:
            columnLength = 4;
            columnScale = 4;
            break;
         case 60:
            columnLength = 8;
            columnScale = 4;
            break;
         case 61:
            columnLength = 8;
            columnScale = 3;
            break;
         case 62:
         case 127:
            columnLength = 8;
            columnScale = 4;
            break;
         case 106:
         case 108:
            columnLength = reader.readByte() & 255;
            columnPrecision = reader.readByte() & 255;
            columnScale = reader.readByte() & 255;
            len = 3;
            break;
         case 110:
            columnLength = reader.readByte() & 255;
            len = 1;
            columnScale = 4;
            break;
         case 111:
            columnLength = reader.readByte() & 255;
            len = 1;
            if (columnLength == 8) columnScale = 3;
            break;
         // Unlisted types set columnLength to 0 and consume nothing.
         default:
            columnLength = 0;
            break;
      }
   
      return len;
      
   }
   
   /**
    * Gives the byte size of types that have no length in the stream, for example 56 → 4 and 60 →
    * 8. Any type not listed throws, which aborts the descriptor parse that called it.
    */
   private int fixedLengthOf(byte tdsType) throws TdsException {
      switch (tdsType) {
         case 48:
            return 1;
         case 50:
            return 1;
         case 52:
            return 2;
         case 56:
            return 4;
         case 58:
            return 8;
         case 59:
            return 4;
         case 60:
            return 8;
         case 61:
            return 8;
         case 62:
            return 8;
         case 122:
            return 4;
         default:
            throw new TdsException
                     ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not fixed size column " + tdsType);
      }
   }
   
   /**
    * Sends the query, then peeks at the first reply byte without consuming it, so the whole reply
    * is still there for readPacket. I/O and token failures are wrapped as SQLException.
    */
   public Packet sendAndReadResponse(String s) throws SQLException {
   
      Packet packet = null;
      Packet tempPacket = null;
   
      try {
         sendQuery(s);
         byte b = (byte) (reader.peekByte() & 255);
         if (packet == null) packet = tempPacket;
         return packet;
      } catch (IOException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Network error" + e.getMessage());
      } catch (UnknownTokenException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.getMessage());
      } catch (TdsException e) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.getMessage());
      }
   }
   
   /**
    * Reads and drops the token's 8 following bytes.
    */
   private Packet readReturnStatus() throws IOException, TdsException {
      for (int i = 0; i < 8; i++)
         reader.readByte();
      return new Packet((byte) 124);
   }
   
   /**
    * The token body is one four-byte value, wrapped in a SizePacket.
    */
   public SizePacket readSizePacket() throws IOException, TdsException {
      return new SizePacket(reader.readInt());
   }
   
   public void sendQuery(String s) throws IOException, SQLException, TdsException {
      sendQuery(s, 0, 0);
   }
   
   /**
    * Non-zero limits wrap the statement in set commands and reset them afterwards. For example,
    * rowLimit 10 sends "set rowcount 10 <s> set rowcount 0". The text limit is reset to
    * 2147483647, the largest int value.
    */
   public void sendQuery(String s, int rowLimit, int textLimit)  throws IOException, SQLException, TdsException {
   
      if ((rowLimit != 0) || (textLimit != 0)) {
         StringBuffer sb = new StringBuffer();
         if (rowLimit != 0) sb.append("set rowcount " + rowLimit + " ");
         if (textLimit != 0) sb.append("set textsize " + textLimit + " ");
         sb.append(s);
         if (rowLimit != 0) sb.append(" set rowcount 0");
         if (textLimit != 0) sb.append(" set textsize 2147483647");
         s = sb.toString();
      }
   
      connection.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Sending statement: " + s);
      // The time logged covers only the write of the statement, not the server's reply.
      long t1 = System.currentTimeMillis();
      reader.writeMessage(1, connection.encodeString(s));
      long t2 = System.currentTimeMillis();
      connection.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Statement took " + (t2 - t1) + " ms: " + s);

   }
   
   /**
    * Writes one message of the given type; type and procName are used only to label the debug log
    * lines.
    */
   public void sendPacket(byte type, byte[] data, String procName)
         throws IOException, SQLException, TdsException {
   
      String packetType = null;
      switch (type) {
         case 2:
            packetType = "LOGON42";
            break;
         case 3:
            packetType = "PROC - " + procName;
            break;
         case 16:
            packetType = "LOGON70";
            break;
         default:
            packetType = Byte.toString(type);
            break;
      }
   
      connection.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Sending packet " + packetType);
      long t1 = System.currentTimeMillis();
      reader.writeMessage(type, data);
      long t2 = System.currentTimeMillis();
      connection.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Packet took " + (t2 - t1) + " ms: " + packetType);
      
   }
   
   /**
    * Returns the next byte from the stream without consuming it, so the following readPacket still
    * sees it.
    */
   public byte readByte() throws IOException, TdsException {
      return reader.peekByte();
   }
   
   /**
    * Closes the packet stream before the socket; after this, any read or write on the session
    * fails.
    */
   public void close() throws IOException {
      reader.close();
      socket.close();
   }

}
