package com.minolio.zbsmarthome;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity{

    /**
     * App events use codes 1 to 15 and key commands use 128 to 149. Every code must stay distinct
     * so messages can be told apart.
     */
    public class MESSAGE {
        final public static int     MSG_Connect  = 1;       //连接
        final public static int     MSG_StartScan  = 2;     //开始扫描
        final public static int     MSG_StopScan  = 3;      //停止扫描
        final public static int     MSG_DisConnect = 4;     //断开连接
        final public static int     MSG_PlaceholderFragment_OnCreate = 5; //PlaceholderFragment初始化完成

        final public static int     MSG_BLE_EXIST = 6;      //模块存在
        final public static int     MSG_BLE_NOT_EXIST = 7;  //模块不存在
        final public static int 	MSG_Timer = 8; 			//定时器

        final public static int 	MSG_RENAME = 9; 		//重命名设备
        final public static int 	MSG_SwitchToSettingPage = 10; 		//切换到设置页面

        final public static int MSG_UpdateSwitchStatus = 11;	//更新开关显示状态
        final public static int	MSG_AllOff = 12; //关闭所有
        final public static int MSG_VersionUpdate = 13; //版本更新

        final public static int	MSG_Exit = 14; //退出
        final public static int MSG_UNPAIR = 15; //UNPAIR

        final public static int     MSG_KeySetting = 128;
        final public static int     MSG_KeyDimmerUp = 129;
        final public static int     MSG_KeyDimmerDown = 130;
        final public static int     MSG_KeyWhiteDimmer = 131;
        final public static int     MSG_KeyYellowDimmer = 132;
        final public static int     MSG_KeyAllWhite = 133;
        final public static int     MSG_KeyAllYellow = 134;
        final public static int     MSG_KeyOn = 135;
        final public static int     MSG_KeyOff = 136;
        final public static int     MSG_KeyNightLight = 137;
        final public static int     MSG_KeySwitch1 = 138;
        final public static int     MSG_KeySwitch2 = 139;
        final public static int     MSG_KeyChangeLight = 140;
        final public static int     MSG_KeySetWhitePwm = 141;
        final public static int     MSG_KeySetYellowPwm = 142;
        final public static int     MSG_KeyAllLight = 143;
        final public static int     MSG_KeyAllOff = 144;
        final public static int     MSG_KeySwitch1On = 145;
        final public static int     MSG_KeySwitch1Off = 146;
        final public static int     MSG_KeySwitch2On = 147;
        final public static int     MSG_KeySwitch2Off = 148;

        final public static int     MSG_BindService = 149;   //绑定BLE服务
    }

    /**
     * Posts MSG_Timer every 500 ms forever. An interrupt is only printed and the loop continues,
     * so interrupting never stops this thread.
     */
    public class TimerThread implements Runnable{

        @Override
        public void run() {
            while(true){
                try {
                    Thread.sleep(500);  //每500ms发送一次定时消息
                    sendMessage(MESSAGE.MSG_Timer);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps SwitchDataBase.db. The constructor opens it, and each getter creates its table if
     * missing and seeds defaults when empty.
     */
    public class SwitchDatabaseClass{
        private final String TAG = SwitchDatabaseClass.class.getSimpleName();

        private final String dbSwitchTableName = "SWITCH_TABLE";
        private final String dbSwitchGroupTableName = "SWITCH_GROUP_TABLE";
        private final String dbSwitchDimmerTableName = "SWITCH_DIMMER_TABLE";
        private final String dbFileName = "SwitchDataBase.db";

        private SQLiteDatabase DataBase;

        public SwitchDatabaseClass(){
            super();
            open();
        }

        /**
         * Returns the switches of group gID, and seeds 9 default switches the first time the group
         * has none. The buffer holds at most 10 rows, and the result is trimmed to the rows
         * actually read.
         */
        public SwitchClass[] GetSwitch(int gID){
            SwitchClass table[] = new SwitchClass[10];
            int i,len = 0;
            Cursor m_cursor;

            //创建开关数据表
            String sql = "create table if not exists " + dbSwitchTableName + "(" +
                    "ID" + " integer primary key autoincrement " + "," +
                    "groupId" + " integer" + "," +
                    "bleDeviceAddress" + " varchar" + "," +
                    "bleDeviceName" + " varchar" + "," +
                    "name" + " varchar" + ")";
            // This runs on every call, so the query below never hits a missing table.
            DataBase.execSQL(sql);

            //查询开关数据表
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_TABLE WHERE groupId = ?", new String[]{Integer.toString(gID)});
            if(m_cursor.moveToFirst()){
                Log.i(TAG, "开关数据表已存在");
            }else{
                Log.i(TAG, "新建开关数据表");
                for(i=0;i<9;i++){
                    ContentValues cv = new ContentValues();
                    // This is stored as text. The integer column's affinity turns it back into a
                    // number, so the groupId query below still matches.
                    cv.put("groupId", Integer.toString(gID));
                    // The placeholder is the text "null", not SQL NULL, so reads return that
                    // string rather than a Java null.
                    cv.put("bleDeviceAddress", "null");
                    cv.put("bleDeviceName", "null");
                    cv.put("name", "开关"+Integer.toString(i+1));
                    DataBase.insert("SWITCH_TABLE", null, cv);
                }
            }

            // Re-queries so that freshly seeded rows are included.
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_TABLE WHERE groupId = ?", new String[]{Integer.toString(gID)});
            if(m_cursor.moveToFirst()){
                do {
                    table[len] = new SwitchClass();
                    table[len].id = m_cursor.getInt(m_cursor.getColumnIndex("ID"));
                    table[len].name = m_cursor.getString(m_cursor.getColumnIndex("name"));
                    table[len].groupId = m_cursor.getInt(m_cursor.getColumnIndex("groupId"));
                    table[len].bleDeviceAddress = m_cursor.getString(m_cursor.getColumnIndex("bleDeviceAddress"));
                    table[len].bleDeviceName = m_cursor.getString(m_cursor.getColumnIndex("bleDeviceName"));
                    Log.i(TAG, "groupId: "+table[len].groupId+",name: "+table[len].name+",bleDeviceAddress:"+table[len].bleDeviceAddress+",bleDeviceName:"+table[len].bleDeviceName);
                    len++;
                }while(m_cursor.moveToNext());
            }

            // Copying through the list drops the unused tail of the 10-slot buffer.
            List<SwitchClass> arrayList = new ArrayList<>();
            for(i=0;i<len;i++){
                arrayList.add(table[i]);
            }

            SwitchClass RetObj[] = new SwitchClass[arrayList.size()];
            arrayList.toArray(RetObj);
            return RetObj;
        }

        /**
         * Precondition: sw.id names an existing row. This opens the database if needed and always
         * closes it afterwards, so open() must be called again before any Get method runs.
         */
        public void updateSwitch(SwitchClass sw){
            open();

            ContentValues cv = new ContentValues();
            cv.put("bleDeviceAddress", sw.bleDeviceAddress);
            cv.put("bleDeviceName", sw.bleDeviceName);
            cv.put("name", sw.name);
            cv.put("groupId", sw.groupId);

            // Rows are matched by ID only. groupId is written too, so this can move a switch to
            // another group.
            DataBase.update("SWITCH_TABLE", cv, "ID=?", new String[]{Integer.toString(sw.id)});

            close();
        }

        /**
         * Same as updateSwitch but without groupId, which the dimmer table lacks. It also leaves
         * the database closed.
         */
        public void updateSwitchDimmer(SwitchDimmerClass sw){
            open();

            ContentValues cv = new ContentValues();
            cv.put("bleDeviceAddress", sw.bleDeviceAddress);
            cv.put("bleDeviceName", sw.bleDeviceName);
            cv.put("name", sw.name);

            DataBase.update("SWITCH_DIMMER_TABLE", cv, "ID=?", new String[]{Integer.toString(sw.id)});

            close();
        }

        /**
         * Returns every group with its switches. On a fresh table it seeds one group, 主页, with
         * AUTOINCREMENT id 1, and GetSwitch(1) then seeds that group's 9 switches.
         */
        public SwitchGroupClass[] GetSwitchGroup(){
            SwitchGroupClass table[] = new SwitchGroupClass[10];
            int i,len = 0;
            Cursor m_cursor;

            //创建开关组数据表
            String sql = "create table if not exists " + dbSwitchGroupTableName + "(" +
                    "ID" + " integer primary key autoincrement " + "," +
                    "name" + " varchar" + ")";
            DataBase.execSQL(sql);

            //查询开关组数据表
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_GROUP_TABLE WHERE ID > ?", new String[]{"0"});
            if(m_cursor.moveToFirst()){
                Log.i(TAG, "开关组数据表已存在");
            }else{
                Log.i(TAG, "新建开关组数据表");
                ContentValues cv = new ContentValues();
                cv.put("name", "主页");
                DataBase.insert("SWITCH_GROUP_TABLE", null, cv);
            }

            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_GROUP_TABLE WHERE ID > ?", new String[]{"0"});
            if(m_cursor.moveToFirst()){
                do {
                    table[len] = new SwitchGroupClass();
                    table[len].id = m_cursor.getInt(m_cursor.getColumnIndex("ID"));
                    table[len].name = m_cursor.getString(m_cursor.getColumnIndex("name"));
                    Log.i(TAG, "id: "+table[len].id+",name: "+table[len].name);

                    //获取开关组的所有开关
                    table[len].BleSwitch = GetSwitch(table[len].id);

                    len++;
                }while(m_cursor.moveToNext());
            }

            List<SwitchGroupClass> arrayList = new ArrayList<>();
            for(i=0;i<len;i++){
                arrayList.add(table[i]);
            }

            SwitchGroupClass RetObj[] = new SwitchGroupClass[arrayList.size()];
            arrayList.toArray(RetObj);
            return RetObj;
        }

        /**
         * Returns the dimmers, seeding three named rooms on first run. Only 10 rows fit the
         * buffer.
         */
        public SwitchDimmerClass[] GetDimmer(){
            SwitchDimmerClass table[] = new SwitchDimmerClass[10];
            int i,len = 0;
            Cursor m_cursor;

            //创建调光灯数据表
            String sql = "create table if not exists " + dbSwitchDimmerTableName + "(" +
                    "ID" + " integer primary key autoincrement " + "," +
                    "bleDeviceAddress" + " varchar" + "," +
                    "bleDeviceName" + " varchar" + "," +
                    "name" + " varchar" + ")";
            DataBase.execSQL(sql);

            //查询调光灯数据表
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_DIMMER_TABLE WHERE ID > ?", new String[]{"0"});
            if(m_cursor.moveToFirst()){
                Log.i(TAG, "调光灯数据表已存在");
            }else{
                Log.i(TAG, "新建调光灯数据表");
                for(i=0;i<3;i++){
                    ContentValues cv = new ContentValues();
                    cv.put("bleDeviceAddress", "null");
                    cv.put("bleDeviceName", "null");
                    switch(i){
                        case 0:
                            cv.put("name", "客厅调光");
                            break;
                        case 1:
                            cv.put("name", "主卧调光");
                            break;
                        case 2:
                            cv.put("name", "次卧调光");
                            break;
                    }
                    DataBase.insert("SWITCH_DIMMER_TABLE", null, cv);
                }
            }

            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_DIMMER_TABLE WHERE ID > ?", new String[]{"0"});
            if(m_cursor.moveToFirst()){
                do {
                    table[len] = new SwitchDimmerClass();
                    table[len].id = m_cursor.getInt(m_cursor.getColumnIndex("ID"));
                    table[len].name = m_cursor.getString(m_cursor.getColumnIndex("name"));
                    table[len].bleDeviceAddress = m_cursor.getString(m_cursor.getColumnIndex("bleDeviceAddress"));
                    table[len].bleDeviceName = m_cursor.getString(m_cursor.getColumnIndex("bleDeviceName"));
                    Log.i(TAG, "id: "+table[len].id+",name: "+table[len].name+",bleDeviceAddress:"+table[len].bleDeviceAddress+",bleDeviceName:"+table[len].bleDeviceName);

                    len++;
                }while(m_cursor.moveToNext());
            }

            List<SwitchDimmerClass> arrayList = new ArrayList<>();
            for(i=0;i<len;i++){
                arrayList.add(table[i]);
            }

            SwitchDimmerClass RetObj[] = new SwitchDimmerClass[arrayList.size()];
            arrayList.toArray(RetObj);
            return RetObj;
        }

        /**
         * openOrCreateDatabase is the enclosing Activity's method, and MODE_PRIVATE keeps the file
         * private to this app. It reopens only when the database was never opened or has been
         * closed.
         */
        public void open(){
            if(DataBase == null || !DataBase.isOpen()){
                DataBase = openOrCreateDatabase(dbFileName, Context.MODE_PRIVATE, null);
                Log.i(TAG,"打开数据库");
            }
        }

        public void close(){
            if(DataBase != null && DataBase.isOpen()){
                DataBase.close();
                Log.i(TAG,"关闭数据库");
            }
        }
    }

    /**
     * Only id, groupId, name, bleDeviceAddress and bleDeviceName are persisted. The widgets and
     * status fields live in memory only.
     */
    public class SwitchClass{
        public ToggleButton btn;
        public TextView tv;

        public String bleDeviceAddress = null;
        public String bleDeviceName = null;
        public int id = 0;
        public int groupId = 0;

        public int checkBleExistCnt = 0;
        public boolean isBleExist;
        public String name = "开关";
        public boolean OnOff = false;
        public int status;
        public boolean isPaired;
    };

    /**
     * Only id, name, bleDeviceAddress and bleDeviceName are persisted. The switch states and
     * widget live in memory only.
     */
    public class SwitchDimmerClass{
        public ToggleButton btn;
        public String bleDeviceAddress = null;
        public String bleDeviceName = null;
        public int id = 0;
        public int checkBleExistCnt = 0;
        public boolean isBleExist;
        public String name = "调光灯";
        public boolean OnOff = false;
        public boolean Switch1OnOff = false;
        public boolean Switch2OnOff = false;
        public boolean NightLightOnOff = false;
        public int status;
        public boolean isPaired;
    };

    public class SwitchGroupClass{
        public int id = 0;
        public String name = "主页";
        public ToggleButton btn;

        /**
         * Null until GetSwitchGroup fills it.
         */
        public SwitchClass BleSwitch[];
    };

}
