package aries.control.handler.command;

import aries.base.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

public class FileReader {
    private final File file;

    public FileReader(String filePath) {
        this.file = new File(filePath);
    }

    // 返回 读取内容 , 实际起始偏移 , 读取结束后的文件指针
    public Triple<byte[], Long, Long> read(long offset, long length) {
        return read(offset, length, "forward");
    }
    public Triple<byte[], Long, Long> read(long offset, long length, String itrModel) {
        try(ByteArrayOutputStream bytesResult = new ByteArrayOutputStream();
            RandomAccessFile raf = new RandomAccessFile(file,"r")) {
            // 当前文件总长
            long fileSize = raf.length();
            if (fileSize <= offset) {
                return new Triple<>(new byte[0], offset, offset);
            }

            // 实际读取的偏移
            long readOffset = offset;
            // 实际读取字节数量
            long readLength = length;
            if (itrModel.equals("backward")) {
                if (offset - length < 0) {
                    readOffset = 0;
                    readLength = offset;
                } else {
                    readOffset = offset - length;
                }
            } else {
                // 偏移量-1表示从最后读
                if (offset == -1) {
                    readOffset = Math.max(0, fileSize - length);
                }
                readLength = Math.min(length, fileSize);
            }

            if (readLength < 0) {
                return new Triple<>(new byte[0], offset, offset);
            }

            raf.seek(readOffset);
            byte[] buffer = new byte[(int) readLength];
            int bytesRead;
            long totalBytesRead = 0;
            // 读取数据并输出
            while (totalBytesRead < readLength && (bytesRead = raf.read(buffer)) != -1) {
                bytesResult.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
            return new Triple<>(bytesResult.toByteArray(), readOffset, raf.getFilePointer());
        } catch (Exception e) {
            Logger.debug("I001",e);
        }
        return new Triple<>(new byte[0], offset, offset);
    }

    // 简单三元组
    static class Triple<A,B,C> {
        private final A first;
        private final B second;
        private final C third;

        public Triple(A first,B second,C third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public A getFirst() {
            return first;
        }

        public B getSecond() {
            return second;
        }

        public C getThird() {
            return third;
        }

        @Override
        public String toString() {
            return String.format("f=%s,s=%s,t=%s", first, second, third);
        }
    }
}
