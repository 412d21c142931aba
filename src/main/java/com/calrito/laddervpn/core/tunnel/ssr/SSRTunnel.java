package com.calrito.laddervpn.core.tunnel.ssr;

import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.core.tunnel.Tunnel;
import com.calrito.laddervpn.core.tunnel.ss.crypt.CryptFactory;
import com.calrito.laddervpn.core.tunnel.ss.crypt.ICrypt;
import com.calrito.laddervpn.dto.ConnectDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SSRTunnel extends Tunnel {

  /**
   * Connection settings: method and password choose the cipher, and obfs_param goes into the
   * handshake. onDispose sets this to null.
   */
  private ConnectDto config;
  private ICrypt encryptor;
  /**
   * Key bytes taken from the cipher; followed by clientID, they form the HMAC key in authData and
   * beforeSend.
   */
  private byte[] key;
  /**
   * 32 random bytes made once per tunnel; the handshake sends them after a length byte of 32.
   */
  private byte[] clientID;
  /**
   * Set from getBrotherPort in onConnected and used only in log messages, masked with 0xFFFF so it
   * prints unsigned.
   */
  private short localPort;

  /**
   * Ensures the destination header goes in front of the first outgoing data only.
   */
  private boolean headerSent;
  private boolean keySent;

  /**
   * Returned by isTunnelEstablished; both handshake paths set it once the write has been tried,
   * and onDispose clears it.
   */
  private boolean tunnelEstablished;
  /**
   * Protocol phase: 0 new, 1 handshake sent and reply awaited, 8 data exchange.
   */
  private int status;

  public SSRTunnel(ConnectDto config, Selector selector) throws IOException {
    super(config.getInetSocketAddress(), selector);
    this.config = config;
    // The cipher must exist before the next line, because the key is read from it.
    this.encryptor = CryptFactory.get(config.method, config.password);
    this.key = encryptor.getKeyByte();
    this.clientID = generateRandomBytes(32);

    headerSent = false;
    keySent = false;
    status = 0;
    PZLogger.info("Initialized SSRTunnel for %s", config.host);
  }

  /**
   * Builds a 32-byte block: 4 bytes of Unix seconds (big-endian, truncated to int), then 18 random
   * bytes, then the first 10 bytes of an HMAC-SHA1 over those 22 bytes, giving 4+18+10 = 32. Any
   * checked exception is wrapped in a RuntimeException.
   */
  private byte[] authData() {
    try {
      long utc = System.currentTimeMillis() / 1000;

      ByteBuffer bb = ByteBuffer.allocate(32);

      bb.putInt((int) utc);
      bb.put(generateRandomBytes(18));

      // 将 key 和 clientID 拼接为 hmacKey
      byte[] hmacKey = new byte[key.length + clientID.length];
      System.arraycopy(key, 0, hmacKey, 0, key.length);
      System.arraycopy(clientID, 0, hmacKey, key.length, clientID.length);

      // 计算 HMAC
      byte[] hmacValue = computeHMAC(bb.array(), 22, "HmacSHA1", hmacKey);

      // 将 HMAC 的前 10 个字节写入 auth 末尾
      System.arraycopy(hmacValue, 0, bb.array(), 22, 10);
      return bb.array();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only the first len bytes are used, so a caller can pass a whole backing array and the count it
   * filled. arraycopy throws if len exceeds data.length. The full MAC is returned (20 bytes for
   * HmacSHA1), and the callers keep 10 of them.
   */
  public static byte[] computeHMAC(byte[] data, int len, String algorithm, byte[] key)
      throws InvalidKeyException, NoSuchAlgorithmException {
    // 只处理前 len 个字节
    byte[] subData = new byte[len];
    System.arraycopy(data, 0, subData, 0, len);

    Mac hmac = Mac.getInstance(algorithm);
    hmac.init(new SecretKeySpec(key, algorithm));

    return hmac.doFinal(subData);
  }

  private byte[] generateRandomBytes(int len) {
    // A new SecureRandom is created on every call.
    SecureRandom sr = new SecureRandom();
    byte[] bytes = new byte[len];
    sr.nextBytes(bytes);
    return bytes;
  }

  /**
   * Returns newBuffer unchanged when nothing is left over. Otherwise it returns a new buffer,
   * flipped for reading, with the leftover bytes ahead of the new ones. Both inputs are consumed
   * by the puts.
   */
  private ByteBuffer mergeBuffersIfNeeded(ByteBuffer remainingBuffer, ByteBuffer newBuffer) {
    if (remainingBuffer != null && remainingBuffer.hasRemaining()) {
      // 合并剩余部分和新数据
      int totalSize = remainingBuffer.remaining() + newBuffer.remaining();
      ByteBuffer mergedBuffer = ByteBuffer.allocate(totalSize);

      mergedBuffer.put(remainingBuffer);  // 写入剩余数据
      mergedBuffer.put(newBuffer);        // 写入新数据

      mergedBuffer.flip();  // 切换到读取模式
      return mergedBuffer;  // 返回合并后的缓冲区
    } else {
      return newBuffer;  // 直接返回新的缓冲区
    }
  }

  /**
   * Parses frames made of the three bytes 0x17 0x03 0x03, a big-endian unsigned 16-bit length and
   * that many content bytes. It returns their contents joined and still encrypted, and
   * oldafterReceived decrypts them. On a bad header or a short frame, the bytes from that frame's
   * start onward go into readRemainBuffer for the next call.
   */
  private byte[] oldunpack(ByteBuffer buffer) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    // 先检查是否有未处理的剩余数据
    if (readRemainBuffer.remaining() > 0) {
      // 将剩余数据与当前数据缓冲区合并
      ByteBuffer mergedBuffer = ByteBuffer.allocate(readRemainBuffer.remaining() + buffer.remaining());
      mergedBuffer.put(readRemainBuffer);  // 将上次未处理的数据放入合并缓冲区
      mergedBuffer.put(buffer);            // 将新的数据放入合并缓冲区
      mergedBuffer.flip();                 // 切换到读取模式
      // Emptied after merging so the same leftover bytes are not merged a second time.
      readRemainBuffer = ByteBuffer.allocate(0);  // 清空剩余数据缓冲区
      buffer = mergedBuffer;               // 用合并后的缓冲区替换原始缓冲区
    }

    // 开始处理 buffer 中的数据
    while (buffer.remaining() > 5) {
      // 标记当前位置
      buffer.mark();

      // 读取包头
      byte contentType = buffer.get();
      byte majorVersion = buffer.get();
      byte minorVersion = buffer.get();

      // 检查是否为有效包
      if (contentType != (byte) 0x17 || majorVersion != (byte) 0x03 || minorVersion != (byte) 0x03) {
        // 无效包，重置到标记位置并保存剩余数据
        buffer.reset();
        byte[] remainingData = new byte[buffer.remaining()];
        buffer.get(remainingData);
        readRemainBuffer = ByteBuffer.allocate(remainingData.length);
        readRemainBuffer.put(remainingData);
        readRemainBuffer.flip();
        break;  // 退出循环
      }

      // 读取包长度
      int len = buffer.getShort() & 0xFFFF;  // 读取大端序的消息长度

      // 检查是否有足够的数据进行解析
      if (buffer.remaining() >= len) {
        // 读取具体的包数据
        byte[] encryptedContent = new byte[len];
        buffer.get(encryptedContent);  // 将数据从缓冲区读取到字节数组

        // 将包内容写入输出流
        byteArrayOutputStream.write(encryptedContent, 0, len);

      } else {
        // 数据不足以处理完整包，重置缓冲区位置并保存剩余数据
        buffer.reset();
        byte[] remainingData = new byte[buffer.remaining()];
        buffer.get(remainingData);
        readRemainBuffer = ByteBuffer.allocate(remainingData.length);
        readRemainBuffer.put(remainingData);
        readRemainBuffer.flip();
        break;  // 退出循环
      }
    }

    // 返回解析后的字节数组
    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Splits data into fragments, each a header with a 2-byte big-endian length, followed by the
   * chunk. Chunk size is random in 100..4096 (nextInt(3997) gives 0..3996, plus 100), and the last
   * chunk may be shorter. Every fragment except the last holds at least 100 bytes, so there are at
   * most len/100+1 of them, and five header bytes are reserved for each. For 250 bytes that is 250
   * + 3*5 = 265. Empty data yields an empty buffer.
   */
  private ByteBuffer pack(byte[] data) {
    // 1. 计算所需容量，包括每个片段的前缀、长度标识以及原始数据
    int totalCapacity = data.length + (data.length / 100 + 1) * 5;
    ByteBuffer buffer = ByteBuffer.allocate(totalCapacity);  // 预分配适当的容量

    int dataLen = data.length;
    int offset = 0;

    Random rd = new SecureRandom();

    // 2. 将数据分片并写入 ByteBuffer
    while (dataLen > 0) {
      int length = Math.min(rd.nextInt(3997) + 100, dataLen);  // 控制片段大小

      // 3. 写入前缀、长度信息和数据
      buffer.put(new byte[]{});                              // 写入前缀
      // The chunk length is at most 4096, so the cast to short cannot wrap.
      buffer.putShort((short) length);              // 写入片段长度
      buffer.put(data, offset, length);
      offset += length;
      dataLen -= length;
    }

    buffer.flip();
    return buffer;
  }

  /**
   * Replaces the buffer's content with its ciphertext, flipped for reading. In status 1 the
   * content is only the destination header: byte 3, a one-byte hostname length, the hostname bytes
   * and a 2-byte port. For "example.org" and port 443 that is 1+1+11+2 = 15 bytes. In other phases
   * the header goes in front of the first data, and later data passes through unchanged. If
   * nothing is selected, the buffer is left as it was.
   */
  private void streamObfuscater(ByteBuffer buffer) {
    byte[] toProcessContent=new byte[0];
    if (status == 1) {
      if (!headerSent) {
        headerSent = true;
        buffer.clear();

        buffer.put((byte) 3);
        byte[] hostnameBytes = destAddress.getHostName().getBytes();
        buffer.put((byte) hostnameBytes.length);
        buffer.put(hostnameBytes);
        buffer.putShort((short) destAddress.getPort());

        buffer.flip();
        toProcessContent = new byte[buffer.remaining()];
        buffer.get(toProcessContent);
      }
    } else {
      if (buffer.hasRemaining()) {
        if (!headerSent) {
          headerSent = true;
          // On this first pass the buffer is flipped before reading, so it is treated as still in
          // write mode.
          buffer.flip();
          byte[] originData = new byte[buffer.remaining()];
          buffer.get(originData);
          buffer.clear();

          buffer.put((byte) 3);
          byte[] hostnameBytes = destAddress.getHostName().getBytes();
          buffer.put((byte) hostnameBytes.length);
          buffer.put(hostnameBytes);
          buffer.putShort((short) destAddress.getPort());
          buffer.put(originData);

          buffer.flip();
          toProcessContent = new byte[buffer.remaining()];
          buffer.get(toProcessContent);
        } else {
          toProcessContent = new byte[buffer.remaining()];
          buffer.get(toProcessContent);
        }
      }
    }

    if (toProcessContent.length>0) {
      byte[] out = encryptor.encrypt(toProcessContent);
      // The buffer's capacity must hold the ciphertext, or put throws BufferOverflowException.
      buffer.clear();
      buffer.put(out);
      buffer.flip();
    }
  }

  /**
   * Parses the same frame layout as oldunpack, needing at least five bytes per header, then
   * decrypts all complete contents in one call. Bytes from the first unparsed frame onward replace
   * readRemainBuffer. If there is no complete frame, an empty buffer is returned.
   */
  private ByteBuffer unpack(ByteBuffer buffer) {
    ArrayList<byte[]> packages=new ArrayList<>();

    // 标记 buffer 当前的读取位置
    buffer.mark();

    while (buffer.remaining() >= 5) {  // 至少需要 5 个字节的头部
      // 标记当前位置，方便回退
      buffer.mark();
      // 读取包头的前 3 个字节
      byte contentType = buffer.get();        // 读取 0x17
      byte majorVersion = buffer.get();       // 读取 0x03
      byte minorVersion = buffer.get();       // 读取 0x03

      // 检查这些字节是否符合预期
      if (contentType != (byte) 0x17 || majorVersion != (byte) 0x03 || minorVersion != (byte) 0x03) {
        buffer.reset();  // 回退到之前标记的位置
        break;  // 非完整包，结束处理
      }

      // 2. 读取长度 (2 bytes) 并立即转换为 int，避免类型转换问题
      int packageLength = buffer.getShort() & 0xFFFF;  // 从无符号 short 转为 int

      // 检查是否有足够的数据来读取内容
      if (buffer.remaining() < packageLength) {
        buffer.reset();  // 回退并退出循环，等待更多数据
        break;  // 不是完整包，留作下次处理
      }

      byte[] content = new byte[packageLength];
      buffer.get(content);  // 读取完整包内容
      packages.add(content);

      // Re-marking after each complete frame makes the reset below land just past the last frame
      // parsed; with no frames, it lands at the start.
      buffer.mark();
    }

    buffer.reset();
    // 3. 保存未处理的剩余数据
    int remainingBytes = buffer.remaining();
    // 如果有未处理的字节，保存到 readRemainBuffer
    if (remainingBytes > 0) {
      readRemainBuffer = ByteBuffer.allocate(remainingBytes);  // 分配缓冲区
      readRemainBuffer.put(buffer);                            // 将剩余数据存入
      readRemainBuffer.flip();                                 // 切换为读模式
    } else {
      readRemainBuffer = ByteBuffer.allocate(0);  // 没有剩余数据，创建一个空缓冲区
    }

    if (packages.isEmpty()) {
      return ByteBuffer.allocate(0);
    }

       int total = 0;
    for (byte[] item : packages) {
      total += item.length; // 计算包内容的总长度
    }

    byte[] raw = new byte[total];
    int startIndex = 0;
    for (byte[] item : packages) {
      System.arraycopy(item, 0, raw, startIndex, item.length); // 拼接包内容
      startIndex += item.length; // 更新起始位置
    }

    if (total>0) {
      raw = encryptor.decrypt(raw);
      // When the plaintext is larger than the capacity, a new buffer is used, so the returned
      // buffer may not be the argument.
      if (raw.length > buffer.capacity()) {
        buffer = ByteBuffer.allocate(raw.length);
      }

      buffer.clear();
      buffer.put(raw);
      buffer.flip();
    }

    // 4. 返回处理后的数据
    return buffer;
  }

  @Override
  public void afterReceived(ByteBuffer buffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
    if (buffer.hasRemaining()) {
      if (status==8) {
       unpack(buffer);
      } else if (status == 1) {
        // check cmd
        if (buffer.limit() == 129) {
          buffer.clear();
          buffer.flip();

          beforeSend(buffer);

          // When write returns true, the paired side starts receiving. Otherwise the tunnel is
          // marked established and the pending data is left to the base class.
          if (write(buffer, true)) {
            tunnelEstablished = true;
            this.status=8;

            // The log decodes the reply bytes with the platform default charset.
            PZLogger.info("SSRTunnel localport=%d response status=1 and is 129 with %s and res=%s", localPort & 0xFFFF, destAddress, new String(buffer.array(), 0, buffer.limit()));

            beginReceiveBrother();
          } else {
            tunnelEstablished = true;
            PZLogger.info("SSRTunnel already write but has sendRemainBuffer localport=%d response status=1 and is 129 with %s and res=%s", localPort & 0xFFFF, destAddress, new String(buffer.array(),0, buffer.limit()));
          }
        }
      }
    } else {
      PZLogger.warn("No data to decrypt in afterReceived.");
    }
  }

  @Override
  public void beforeSend(ByteBuffer buffer) throws InvalidKeyException, NoSuchAlgorithmException {
    streamObfuscater(buffer);
    if (buffer.hasRemaining()) {
      if(status == 8) {
        byte[] plain = new byte[buffer.remaining()];
        buffer.get(plain);
        buffer.clear();
        ByteBuffer framed = pack(plain);
        if ( framed.remaining() > buffer.capacity()){
          // the caller's buffer cannot hold the frames: they go out here, and it is left empty
          try {
            write(framed, true);
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        }
        buffer.put(framed);
        buffer.flip();
      } else if (status == 1) {
        // Set before the frame is built, so every later call takes the plain framing branch.
        status = 8;
        byte[] plain = new byte[buffer.remaining()];
        buffer.get(plain);
        buffer.clear();

        // The first payload starts with 22 random bytes, then 10 bytes of HMAC-SHA1 over
        // everything written so far, keyed by key and clientID, then the framed ciphertext.
        buffer.put(new byte[]{});
        buffer.put(generateRandomBytes(22));

        // 将 key 和 clientID 拼接为 hmacKey
        byte[] hmacKey = new byte[key.length + clientID.length];
        System.arraycopy(key, 0, hmacKey, 0, key.length);
        System.arraycopy(clientID, 0, hmacKey, key.length, clientID.length);

        // Get the 10 bytes from the result
        buffer.put(computeHMAC(buffer.array(), buffer.position(), "HmacSHA1", hmacKey), 0, 10);
        buffer.put(pack(plain));
        buffer.flip();
      }
    } else {
      PZLogger.warn("No data to encrypt in beforeSend.");
    }
  }

  @Override
  public boolean isTunnelEstablished() {
    return tunnelEstablished;
  }

  /**
   * Same handshake handling as afterReceived. In status 8 it parses with oldunpack and decrypts
   * here, and writes the plaintext back flipped for reading.
   */
  public void oldafterReceived(ByteBuffer buffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
    if (buffer.hasRemaining()) {
      if (status==8) {
        byte[] toDecryContent = new byte[0];

        if (buffer.remaining() > 5) {
          toDecryContent = oldunpack(buffer);
        }

        if (toDecryContent.length > 0) {
          byte[] decrypted = encryptor.decrypt(toDecryContent);
          // A larger result goes into a newly allocated local buffer.
          if (decrypted.length > buffer.capacity()) {
            buffer = ByteBuffer.allocate(decrypted.length);
          }
          buffer.clear();

          buffer.put(decrypted);
          buffer.flip();
        }
      } else if (status == 1) {
        // check cmd
        if (buffer.limit() == 129) {
          buffer.clear();
          buffer.flip();

          beforeSend(buffer);

          if (write(buffer, true)) {
            tunnelEstablished = true;
            this.status=8;

            PZLogger.info("SSRTunnel localport=%d response status=1 and is 129 with %s and res=%s", localPort & 0xFFFF, destAddress, new String(buffer.array(), 0, buffer.limit()));

            beginReceiveBrother();
          } else {
            tunnelEstablished = true;
            PZLogger.info("SSRTunnel already write but has sendRemainBuffer localport=%d response status=1 and is 129 with %s and res=%s", localPort & 0xFFFF, destAddress, new String(buffer.array(),0, buffer.limit()));
          }
        }
      }
    } else {
      PZLogger.warn("No data to decrypt in afterReceived.");
    }
  }

  /**
   * Builds the handshake in two scratch buffers and then copies it into the caller's buffer. pay
   * holds authData, the byte 32, clientID and "0100", followed by a 2-byte length and the data
   * block. The data block holds an obfs extension of 9+n bytes (n is the obfs_param length) and
   * 208 random bytes. The data block's capacity of 1024 limits n to 807 (9+807+208 = 1024), and
   * larger values throw BufferOverflowException.
   */
  public void oldonConnected(ByteBuffer buffer) throws IOException {
    try {
      status  = 1;

      buffer.clear();
      ByteBuffer pay = ByteBuffer.allocate(2048);

      pay.put(new byte[0]);
      pay.put(authData());
      pay.put((byte) 32);
      pay.put(clientID);
      pay.put(new byte[0]);
      pay.put("0100".getBytes(StandardCharsets.UTF_8));


      ByteBuffer dataBuffer = ByteBuffer.allocate(1024);

      dataBuffer.put(new byte[0]);

      byte[] obfs = config.obfs_param.getBytes(StandardCharsets.UTF_8);
      ByteBuffer obfsBuffer = ByteBuffer.allocate(9 + obfs.length);
      obfsBuffer.put(new byte[]{0, 0});
      obfsBuffer.putShort((short) (5 + obfs.length));
      obfsBuffer.putShort((short) (1 + 2 + obfs.length));
      obfsBuffer.put((byte) 0x00);
      obfsBuffer.putShort((short) obfs.length);
      obfsBuffer.put(obfs);
      obfsBuffer.flip();
      dataBuffer.put(obfsBuffer);
      dataBuffer.put(new byte[0]);
      dataBuffer.put(generateRandomBytes(208));
      dataBuffer.put( new byte[0]);
      dataBuffer.put( new byte[0]);
      dataBuffer.put( new byte[0]);
      dataBuffer.put( new byte[0]);
      dataBuffer.put( new byte[0]);
      dataBuffer.put( new byte[0]);
      dataBuffer.flip();

      pay.putShort((short) (dataBuffer.remaining()));
      pay.put(dataBuffer);

      buffer.put(new byte[0]);
      // The outer length adds 4 to the pay length to cover this field and the next 2-byte length.
      buffer.putShort((short) (pay.position() + 4));

      // Write protocol byte and payload length
        buffer.put( new byte[0]);
        buffer.putShort((short) pay.position());
        pay.flip();
        buffer.put(pay);

        buffer.flip();

        localPort = getBrotherPort();

        if (write(buffer, true)) {
            PZLogger.info("SSRTunnel onConnected with %s for localport=%d", destAddress, localPort & 0xFFFF);
          beginReceive();
        } else {
          tunnelEstablished = true;
          PZLogger.debug("Waiting for proxy server response...");
        }

    } catch (Exception e) {
      PZLogger.error("Failed to establish SSRTunnel: %s", e.getMessage());
      // Rethrowing is allowed under the IOException signature because the try body's only checked
      // exception is IOException; authData wraps its own failures in RuntimeException.
      throw e;
    }
  }


  /**
   * Writes the handshake straight into the caller's buffer. Zero placeholders hold the total,
   * payload and data-segment lengths, and they are filled in from positions once the end is known,
   * so each length stays right whatever is written in between. The total field is payloadLength +
   * 4, covering the two 2-byte length fields. With an obfs_param of n bytes, the extension takes
   * 7+n bytes.
   */
  @Override
  public void onConnected(ByteBuffer buffer) throws IOException {
    try {
      status  = 1;
      buffer.clear();

      buffer.put( new byte[0]);

      int totalLengthPos = buffer.position();
      int payloadLengthPos;
      int end;
      buffer.putShort((short) 0);

      buffer.put(new byte[0]);
      payloadLengthPos = buffer.position();

      buffer.putShort((short) 0);
      int payloadStart = buffer.position();
      buffer.put(new byte[0]);

      buffer.put(authData());
      buffer.put((byte) 32);
      buffer.put(clientID);

      buffer.put(new byte[0]);
      buffer.put("0100".getBytes(StandardCharsets.UTF_8));

      int dataLengthPos = buffer.position();
      buffer.putShort((short) 0);
      int dataStart = buffer.position();

      buffer.put( new byte[0]);


      byte[] obfs = config.obfs_param.getBytes(StandardCharsets.UTF_8);

      buffer.put(new byte[0]);
      buffer.putShort((short) (5 + obfs.length));
      buffer.putShort((short) (1 + 2 + obfs.length));
      buffer.put((byte) 0x00);
      buffer.putShort((short) obfs.length);
      buffer.put(obfs);
      buffer.put(new byte[0]);

      buffer.put(generateRandomBytes(208));
      buffer.put( new byte[0]);
      buffer.put( new byte[0]);
      buffer.put( new byte[0]);
      buffer.put( new byte[0]);
      buffer.put( new byte[0]);
      buffer.put( new byte[0]);

      // 回填数据段长度
      end = buffer.position();
      buffer.position(dataLengthPos);
      buffer.putShort((short) (end - dataStart));

      // 恢复到当前写入位置
      buffer.position(end);

      // 回填负载长度及总长度
      int payloadLength = end - payloadStart;
      buffer.position(payloadLengthPos);
      buffer.putShort((short) payloadLength);
      buffer.position(totalLengthPos);
      buffer.putShort((short) (payloadLength + 4));
      buffer.position(end);

      buffer.flip();
      // Captured before the write so the log below can report it.
      localPort = getBrotherPort();

      // Both outcomes mark the tunnel established; receiving starts at once only when write
      // returns true.
      if (write(buffer, true)) {
        PZLogger.info("SSRTunnel onConnected with %s for localport=%d", destAddress, localPort & 0xFFFF);
        tunnelEstablished = true;
        beginReceive();
      } else {
        tunnelEstablished = true;
        PZLogger.debug("Waiting for proxy server response...");
      }

    } catch (Exception e) {
      PZLogger.error("Failed to establish SSRTunnel: %s", e.getMessage());
      throw e;
    }
  }

  @Override
  public void onDispose() {
    config = null;
    encryptor = null;
    tunnelEstablished = false;
    PZLogger.info("SSTunnel resources disposed.");
  }
}
