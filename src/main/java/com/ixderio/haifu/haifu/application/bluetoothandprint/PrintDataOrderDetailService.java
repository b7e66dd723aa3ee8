/*
 * Drives a Bluetooth receipt printer over an RFCOMM socket. The constructor resolves the remote
 * device from a MAC address, and connect() opens the socket and its output stream. The print
 * methods then write GBK-encoded text and raw command bytes to that stream and flush it. The
 * socket and stream are static, so all instances share them, while the connected flag belongs to
 * each instance. connect() must succeed before printing; otherwise each print method only shows a
 * message through ConstraintUtils. disconnect() clears the flag and closes both.
 */
package com.ixderio.haifu.haifu.application.bluetoothandprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class PrintDataOrderDetailService {

    /**
     * Static, so a connect() on any instance replaces the socket and stream seen by every
     * instance.
     */
    private static BluetoothSocket bluetoothSocket = null; // 蓝牙通信socket
    private static OutputStream outputStream = null; // 蓝牙通信输出流

    /**
     * Service record UUID that connect() passes to createRfcommSocketToServiceRecord.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // 蓝牙设备接口UUID

    private Context context = null;
    private String deviceAddress = null;
    /**
     * Read once at construction and used at once by the constructor, so it must not be null there.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device = null; // 蓝牙设备
    /**
     * Set only after the socket is created and connected and its stream is obtained; the print
     * methods check it, and disconnect() clears it.
     */
    private boolean isConnection = false; // 是否已经连接

    /**
     * 初始化
     *
     * @param context        上下文环境对象
     * @param deviceAddress 蓝牙设备MAC地址
     */
    public PrintDataOrderDetailService(Context context, String deviceAddress) {
        super();
        this.context = context;
        this.deviceAddress = deviceAddress;
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address, so
        // construction fails on bad input.
        device = this.bluetoothAdapter.getRemoteDevice(this.deviceAddress);
    }

    /**
     * 获取当前连接设备
     *
     * @return 设备名称
     */
    public String getDeviceName() {
        // Reads the name from the device resolved in the constructor, so no connection is needed.
        return device.getName();
    }

    /**
     * 判断蓝牙设备是否打开
     *
     * @return 蓝牙打开：true；蓝牙关闭：false
     */
    public boolean isOpen() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 连接设备
     *
     * @return true：连接成功；false：连接失败
     */
    public boolean connect() {

        // flag starts true, so a call made while already connected returns true without touching
        // the socket.
        boolean flag = true;
        if (!isConnection) {
            try {
                // 创建与打印机通信的socket
                this.bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
                // 连接远程蓝牙设备
                this.bluetoothSocket.connect();
                // 获取输出流，向远程蓝牙设备传输数据
                this.outputStream = bluetoothSocket.getOutputStream();
                isConnection = true;

                // This block runs only after a successful connect, because any earlier exception
                // jumps to the catch.
                if (this.bluetoothAdapter.isDiscovering()) {
                    System.out.println("");
                    this.bluetoothAdapter.cancelDiscovery();
                }

            } catch (Exception ex) {
                // isConnection stays false on failure, so a later connect() retries from the
                // start; the socket is closed here.
                flag = false;
                try {
                    this.bluetoothSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;

    }

    /**
     * 断开蓝牙设备的连接
     */
    public void disconnect() {
        System.out.println("断开蓝牙设备连接");
        // Cleared before closing, so the print methods refuse to write even if a close fails.
        isConnection = false;
        try {
            // Both closes share one try, so an IOException from the socket close skips the stream
            // close.
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * items and byteCommands are read in parallel: the dialog position which selects the command
     * array at the same index.
     */
    final String[] items = {"", "",
            "", "", "",
            "", "",
            "", "",
            "", "",
            "", ""};

    final byte[][] byteCommands = {

    };

    public void selectCommand() {
        new AlertDialog.Builder(context).setTitle("")
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Writes without checking isConnection and without flushing, so
                            // connect() must already have opened the stream.
                            outputStream.write(byteCommands[which]);
                        } catch (IOException e) {
                            ConstraintUtils.showMessageCenter(context ,"");
                        }
                    }
                }).create().show();
    }

    /**
     * 发送数据
     *
     * @param sendData 将要发送的字符串
     */
    public void send(String sendData) {

        if (isConnection) {// 如果蓝牙已经连接，则send
            System.out.println("开始打印！！");

            try {
                byte[] item = "".getBytes("GBK");

                byte[] shipping = new byte[]{};

                // 取消
                byte[] quxiao = new byte[]{0x1b, 0x40};

                outputStream.write(new byte[]{});

                outputStream.write(new byte[]{});

                // st is shipping followed by item, joined by two arraycopy calls; for example, 3
                // shipping bytes and 2 item bytes give a 5-byte array with item starting at offset
                // 3.
                byte[] st = new byte[shipping.length + item.length];
                System.arraycopy(shipping, 0, st, 0, shipping.length);
                System.arraycopy(item, 0, st, shipping.length, item.length);

                // Four newlines are appended before GBK encoding, so blank lines follow the data.
                byte[] send = (sendData + "\n\n\n\n").getBytes("GBK");// 数据后输出空行

                // Order: the prefix, quxiao, the data, quxiao again, then flush so nothing stays
                // buffered.
                outputStream.write(st);
                outputStream.write(quxiao);
                outputStream.write(send); // 输出数据和空行
                outputStream.write(quxiao);
                outputStream.flush();// 刷新缓冲区
            } catch (IOException e) {
                ConstraintUtils.showMessageCenter(context,"");
            }
        } else {// 蓝牙未连接，提示打开蓝牙连接
            ConstraintUtils.showMessageCenter(context,"");
        }

    }

    public void printOrderDetail(String item, String tableCode, String nums, String orderNumberStr, String note) {
        if (isConnection) {// 如果蓝牙已经连接，则send
            System.out.println("开始打印！！");

            try {

                // All three fields are GBK-encoded, so text reaches the printer in that code page.
                byte[] items = item.getBytes("GBK");
                byte[] tableCodes = tableCode.getBytes("GBK");
                byte[] numss = nums.getBytes("GBK");
                // 条码打印指令
                byte[] m=new byte[6];
                m[0]=0x1d;
                m[1]=0x6b;
                m[2]=0x49;
                m[3]=0xe;
                m[4]=0x7b;
                m[5]=0x43;
                //居中
                byte[] center = new byte[]{};

                // 取消
                byte[] quxiao = new byte[]{0x1b, 0x40};
                //条码高度
                byte[] protoHeight=new byte[]{};
                //条码宽度
                byte[] protoWidth=new byte[]{0x1d,0x77,0x02};
                //不打印条码下方字符
                byte[] ep=new byte[]{0x1d,0x48,0x00};

                // protoHeight and center go out before the item; quxiao, the cancel sequence, is
                // then written between fields.
                outputStream.write(protoHeight);
                outputStream.write(center);
                outputStream.write(items);//item
                outputStream.write(quxiao);

                outputStream.write(tableCodes);//tablecode

                outputStream.write(quxiao);
                outputStream.write(protoHeight);
                outputStream.write(numss);//nums
                outputStream.write(quxiao);

                String writeNameText = "";
                byte[] writeNameTextB = writeNameText.getBytes("GBK");
                outputStream.write(writeNameTextB);

                // Two newlines after the note separate it from the barcode that follows.
                String endText = "" + note + "\n\n";
                endText += "";
                byte[] myBt1 = endText.getBytes("GBK");
                outputStream.write(quxiao);
                outputStream.write(myBt1);

                // 订单号每两位数字转成一个字节，作为条码数据
                byte[] myBt = new byte[13];
                // Each pass takes two characters and parses them as a decimal byte: "123456" gives
                // 12, 34 and 56 in myBt[0..2]. Pairs 00 to 99 fit in a byte. The string must have
                // an even length of at most 26 characters. Otherwise substring or the array index
                // throws an unchecked exception that the IOException catch does not handle.
                for (int i = 0; i * 2 < orderNumberStr.length(); i++) {
                    String mk = orderNumberStr.substring(i * 2, i * 2 + 2);

                    myBt[i] = Byte.parseByte(mk);
                }


                // The barcode block sends cancel, height, width, center and the no-text-below
                // setting, then the command m. All 13 bytes of myBt follow, so unused trailing
                // slots go out as zeros.
                outputStream.write(quxiao);
                outputStream.write(protoHeight);
                outputStream.write(protoWidth);
                outputStream.write(center);
                outputStream.write(ep);
                outputStream.write(m);
                outputStream.write(myBt);

                outputStream.write(quxiao);

                String endTextc = "";

                byte[] myBtc = endTextc.getBytes("GBK");
                outputStream.write(myBtc);
                outputStream.flush();// 刷新缓冲区
            } catch (IOException e) {
                // An IOException midway leaves part of the receipt already sent; only a message is
                // shown.
                ConstraintUtils.showMessageCenter(context,"");
            }
        } else {// 蓝牙未连接，提示打开蓝牙连接
            ConstraintUtils.showMessageCenter(context,"");
        }
    }

    /**
     * @param title   抬头
     * @param codeStr codestr
     */
    public void printBackMoneyOrder(String title, String codeStr, String allString, String orderNumberStr, String note) {
        // Same connection check and field layout as printOrderDetail, but with no barcode: title,
        // codeStr and allString, then the note and a completed marker line.
        if (isConnection) {// 如果蓝牙已经连接，则send
            System.out.println("开始打印！！");

            try {

                byte[] titles = title.getBytes("GBK");
                byte[] codestr = codeStr.getBytes("GBK");
                byte[] allstr = allString.getBytes("GBK");
                //居中
                byte[] center = {};

                // 取消
                byte[] quxiao = {0x1b, 0x40};
                byte[] protoHeight = new byte[]{};

                outputStream.write(protoHeight);
                outputStream.write(center);
                outputStream.write(titles);//item

                outputStream.write(quxiao);

                outputStream.write(codestr);//tablecode

                outputStream.write(quxiao);
                outputStream.write(protoHeight);
                outputStream.write(allstr);

                String endText = "";
                byte[] myBta = endText.getBytes("GBK");
                // quxiao is written twice in a row before the first closing text.
                outputStream.write(quxiao);
                outputStream.write(quxiao);
                outputStream.write(myBta);

                String endTextb = "" + note + " \n\n";

                // The marker line is appended after the note and its blank lines, ending with its
                // own newline.
                endTextb += "********** completed **********\n";
                byte[] myBtb = endTextb.getBytes("GBK");
                outputStream.write(quxiao);
                outputStream.write(myBtb);


                outputStream.write(quxiao);

                String endTextc = "";

                byte[] myBtc = endTextc.getBytes("GBK");

                outputStream.write(myBtc);

                outputStream.flush();// 刷新缓冲区

            } catch (IOException e) {
                ConstraintUtils.showMessageCenter(context,"");
            }
        } else {// 蓝牙未连接，提示打开蓝牙连接
            ConstraintUtils.showMessageCenter(context,"");
        }
    }


    /**
     * 搜索
     *
     * @param title
     * @param codeStr
     */
    public void printSearch(String title, String codeStr) {
        // The shortest print path: title and codeStr, then the completed marker.
        if (isConnection) {// 如果蓝牙已经连接，则send
            System.out.println("开始打印！！");

            try {

                byte[] titles = title.getBytes("GBK");
                byte[] codestr = codeStr.getBytes("GBK");

                //居中
                byte[] center = {};

                // 取消
                byte[] quxiao = {0x1b, 0x40};
                byte[] protoHeight = {};

                // Unlike the other print methods, this one writes quxiao before anything else.
                outputStream.write(quxiao);

                outputStream.write(protoHeight);
                outputStream.write(center);
                outputStream.write(titles);//item

                outputStream.write(quxiao);

                outputStream.write(codestr);//tablecode


                // Only a marker follows codeStr here; no note or amount text is printed.
                String endText = "********** completed **********\n";

                byte[] myBt = endText.getBytes("GBK");
                outputStream.write(quxiao);
                outputStream.write(myBt);
                outputStream.write(quxiao);

                String endTextc = "";

                byte[] myBtc = endTextc.getBytes("GBK");

                outputStream.write(myBtc);

                // The flush pushes all buffered writes to the printer at once; on an IOException,
                // only a message is shown.
                outputStream.flush();// 刷新缓冲区
            } catch (IOException e) {
                ConstraintUtils.showMessageCenter(context,"");
            }
        } else {// 蓝牙未连接，提示打开蓝牙连接
            ConstraintUtils.showMessageCenter(context,"");
        }
    }
}
