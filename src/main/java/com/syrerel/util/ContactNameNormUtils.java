/*
 * Produces, for each contact name in a collection, a comma-separated string of alternative forms
 * and returns them in a map keyed by the name as given. The forms are built by cutting and
 * reordering the name around recognised surname characters. A batch call marks itself as running
 * and picks a worker count from the core count and batch size. It then cuts the names into
 * contiguous slices, starts one thread per slice and blocks on a shared counter until every worker
 * has counted down, and finally merges the per-worker maps. Each worker runs one static per-name
 * pipeline: cleanup, two fixed family words, removal of listed words, surname search, then a case
 * table that assembles the output. Calls on one instance must not overlap, because each call
 * rebuilds the per-batch instance fields the other is using.
 */
package com.syrerel.util;

import android.content.Context;
import android.text.TextUtils;

import com.syrerel.common.util.AILog;
import com.syrerel.common.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns contact names into comma-separated lists of alternative forms, splitting the work across
 * 2, 4 or 8 threads. Per-batch lists, maps, threads and the countdown live in instance fields,
 * while the surname sets are static and shared by all instances. clear() resets both.
 */
public class ContactNameNormUtils {
    private static String TAG = ContactNameNormUtils.class.getName();
    
    /**
     * One result map per worker: task n writes only into NormMapn, so no two workers share a map.
     * init creates these maps lazily, later batches reuse them after init clears them, and clear()
     * sets them back to null.
     */
    private Map<String, String> NormMap1=null;
    private Map<String, String> NormMap2=null;
    private Map<String, String> NormMap3=null;
    private Map<String, String> NormMap4=null;
    private Map<String, String> NormMap5=null;
    private Map<String, String> NormMap6=null;
    private Map<String, String> NormMap7=null;
    private Map<String, String> NormMap8=null;
    /**
     * Holds the maps of the current batch in task order, so position n-1 is the map of task n.
     * Only the first two, four or eight NormMap fields are added, matching the worker count chosen
     * by init.
     */
    private ArrayList<Map<String, String>> NormMapList=null;
    
    
    /**
     * Input slice per worker. splitNameNormList fills it with a contiguous run of the input
     * collection before the threads start, and afterwards only the owning worker reads it.
     */
    private ArrayList<String> NormList1=null;
    private ArrayList<String> NormList2=null;
    private ArrayList<String> NormList3=null;
    private ArrayList<String> NormList4=null;
    private ArrayList<String> NormList5=null;
    private ArrayList<String> NormList6=null;
    private ArrayList<String> NormList7=null;
    private ArrayList<String> NormList8=null;
    /**
     * Slices of the current batch in task order, so position n-1 is the slice of task n. It is
     * created on first use by splitNameNormList, not by init, which only empties it when it
     * already exists.
     */
    private ArrayList<List<String>> NormListArray=null;
    
    /**
     * Words that filtrateMainCityName cuts out of a name. They are tried in array order, and at
     * most two are removed per name. Besides place names the array holds a few other words,
     * including the TEACHER and CHAIRMAN values, which get a special case for short names.
     */
    private static final String[] CHINESE_MAIN_CITY = {"北京", "上海", "天津", "重庆", "香港", "澳门", "台湾", "黑龙江", "内蒙古", "辽宁", "吉林", "河北", "山西", "陕西", "山东", "河南", "江苏", "安徽", "湖北", "福建", "浙江", "江西", "湖南", "四川", "云南", "贵州", "广东", "广西", "青海", "西藏", "新疆", "宁夏", "甘肃", "深圳", "珠海", "厦门", "大连", "青岛", "汕头", "宁波", "温州", "杭州", "广州", "济南", "苏州", "无锡", "武汉", "成都", "福州", "长沙", "郑州", "兰州", "长春", "沈阳", "南京", "合肥", "南昌", "太原", "西安", "昆明", "贵阳", "南宁", "银川", "西宁", "拉萨", "海口", "哈尔滨", "石家庄", "呼和浩特", "乌鲁木齐", "兰州", "阜阳", "芜湖", "安庆", "泉州", "酒泉", "东莞", "佛山", "遵义", "保定", "唐山", "邢台", "佳木斯", "齐齐哈尔", "周口", "洛阳", "开封", "许昌", "荆州", "黄冈", "宜昌", "张家界", "常德", "岳阳", "白城", "四平", "九江", "赣州", "景德镇", "昆山", "常州", "徐州", "扬州", "连云港", "淮安", "朝阳", "锦州", "抚顺", "鞍山", "潍坊", "烟台", "威海", "临沂", "延安", "咸阳", "宝鸡", "大同", "临汾", "绵阳", "宜宾", "广安", "玉溪", "丽江", "湖州", "绍兴", "衢州", "格尔木", "桂林", "柳州", "包头", "赤峰", "鄂尔多斯", "呼伦贝尔", "石河子", "克拉玛依", "阿克苏", "和田", "哈密", "新东方", "经理", "分公司", "公司", "老师", "董事长"};

    /**
     * Single-character surnames. init copies them into singleLastnameSet, and
     * getSingleLastnameIndex tests each character of a cleaned name against that set.
     */
    private static final String[] CHINESE_SINGLE_LAST_NAME_ARRAY={"王","李","张","刘","陈","杨","黄","吴","赵","周","孙","马","朱","胡","林","郭","何","高","罗","郑","梁","谢","宋","唐","许","邓","冯","韩","曹","曾","彭","萧","蔡","潘","田","董","袁","于","余","叶","蒋","杜","苏","魏","程","吕","丁","沈","任","姚","卢","傅","钟","姜","崔","谭","廖","范","汪","陆","金","石","戴","贾","韦","夏","邱","方","侯","邹","熊","孟","秦","白","江","阎","薛","尹","段","雷","黎","史","龙","陶","贺","顾","毛","郝","龚","邵","万","钱","严","赖","覃","洪","武","莫","孔","汤","向","常","温","康","施","文","牛","樊","葛","邢","安","齐","易","乔","伍","庞","颜","倪","庄","聂","章","鲁","岳","翟","殷","詹","申","欧","耿","关","兰","焦","俞","左","柳","甘","祝","包","宁","尚","符","舒","阮","柯","纪","梅","童","凌","毕","单","季","裴","霍","涂","成","苗","谷","盛","曲","翁","冉","骆","蓝","路","游","辛","靳","徐","管","柴","蒙","鲍","华","喻","祁","蒲","房","滕","屈","饶","解","牟","艾","尤","阳","时","穆","农","司","直","古","吉","缪","简","车","项","连","芦","麦","褚","娄","窦","戚","岑","景","党","宫","费","卜","冷","晏","席","卫","米","柏","宗","瞿","桂","全","佟","应","臧","闵","苟","邬","边","卞","姬","师","和","仇","栾","隋","商","刁","沙","荣","巫","寇","桑","郎","甄","丛","仲","虞","敖","巩","明","佘","池","查","麻","苑","迟","邝","官","封","谈","匡","鞠","惠","荆","乐","冀","郁","胥","南","班","储","原","栗","燕","楚","鄢","劳","谌","奚","皮","粟","冼","蔺","楼","盘","满","闻","位","厉","伊","仝","区","郜","海","阚","花","权","强","帅","屠","豆","朴","盖","练","廉","禹","井","祖","漆","巴","丰","支","卿","国","狄","平","计","索","宣","晋","相","初","门","云","容","敬","来","扈","晁","芮","都","普","阙","浦","戈","伏","鹿","薄","邸","雍","辜","羊","阿","乌","母","裘","亓","修","邰","赫","杭","况","那","宿","鲜","印","逯","隆","茹","诸","战","慕","危","玉","银","亢","嵇","公","哈","湛","宾","戎","勾","茅","利","於","呼","居","揭","干","但","尉","冶","斯","元","束","檀","衣","信","展","阴","昝","智","幸","奉","植","衡","富","尧","闭","由","闫","荀","员","毋","肖","付","卓","巢"};
    
    /**
     * Two-character surnames, copied into doubleLastnameSet by init. In realProcessMethod any
     * match from this list takes priority over all single-surname matches.
     */
    private static final String[] CHINESE_DOUBLE_LAST_NAME_ARRAY={"司马","欧阳","诸葛","慕容","夏侯","公孙","上官","东方","尉迟","皇甫"};
    
    /**
     * Output for a name whose cleaned form equals FATHER exactly. Every entry is followed by
     * COMBINATION_SEPERATOR, so unlike the other results this one ends in a separator.
     */
    private static final String[] FATHER_CALL_EXTENTION = {"爸","爸爸","阿爸","老爸","我爸","俺爸","爸比","粑粑","爹地"};
    
    /**
     * Output for a name whose cleaned form equals MOTHER, joined the same way as
     * FATHER_CALL_EXTENTION, trailing separator included.
     */
    private static final String[] MOTHER_CALL_EXTENTION = {"妈","妈妈","阿妈","老妈","我妈","俺妈","麻麻","妈咪"};
    
    /**
     * Shared by every instance and read by every worker thread. init fills it before any worker
     * starts, and clear() drops it only while no batch is counted as running.
     */
    private static Set<String> singleLastnameSet=null;
    
    /**
     * Same lifecycle as singleLastnameSet. It holds two-character keys that getDoubleLastnameIndex
     * tests against two-character windows.
     */
    private static Set<String> doubleLastnameSet=null;
    
    /**
     * Batches currently running in any instance, guarded by the class lock. The surname sets are
     * dropped by clear() only while this is zero.
     */
    private static int sRunningBatches = 0;
    
    /**
     * Selects the scan used by both surname index methods. With true every character position or
     * window is tested, so positions come back ascending and repeats count. With false each
     * surname contributes only its first occurrence, listed in array order rather than position
     * order.
     */
    private static boolean isHashSet=true;
    
    /**
     * Replacement text for every match of replaceRegEx and replaceLetterDigitRegEx during cleanup
     * in getNameNormResult.
     */
    private static final String SPECIAL_CHAR_SPACE = "";
    
    /**
     * Separator placed between alternative forms in every result string built by realProcessMethod
     * and by the two family-word branches.
     */
    private static final String COMBINATION_SEPERATOR = ",";
    
    /**
     * Character class of ASCII and full-width punctuation, the hyphen and whitespace (\s).
     * replaceAll applies it to every match in the name, not just the first.
     */
    public static final String replaceRegEx="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）+|{}【】‘；：”“’。，、？\\-\\s]";
    /**
     * ASCII letters and digits. It is applied after replaceRegEx, so the family-word comparison
     * and the surname search see the name without them.
     */
    public static final String replaceLetterDigitRegEx = "[a-zA-Z0-9]";
    
    /**
     * Compared with the cleaned name, not the raw input, so punctuation, letters or digits around
     * it do not stop the match.
     */
    private static final String FATHER="爸爸";
    private static final String MOTHER="妈妈";
    /**
     * TEACHER and CHAIRMAN are also entries of CHINESE_MAIN_CITY. filtrateMainCityName compares
     * each entry with them to keep short names that contain one.
     */
    private static final String TEACHER="老师";
    private static final String CHAIRMAN="董事长";
    
    /**
     * Named counts. TWO, FOUR and EIGHT double as the possible worker counts, and THREE is the
     * short-name limit in filtrateMainCityName.
     */
    private static final int ONE = 1;
    
    private static final int TWO = 2;
    
    private static final int THREE = 3;
    
    private static final int FOUR = 4;
    
    private static final int FIVE = 5;
    
    private static final int SIX = 6;
    
    private static final int SEVEN = 7;
    
    private static final int EIGHT = 8;
    
    private static final int MAX_THREAD_NUM = 8;
    
    /**
     * Core count read once when the class loads. init compares it with TWO and EIGHT to choose
     * between the worker-count pairs.
     */
    private static final int CPUNUM = DeviceUtil.getCPUNumCores();
    
    /**
     * Batch size up to which the smaller of the two worker counts for a core range is used. 300
     * names stay at the lower count, and 301 move to the higher one.
     */
    private static final int CONTACT_NUM_THRESHOLD =300;
    
    /**
     * Names longer than this many UTF-16 units skip all processing and yield null, so they never
     * get an entry in the result map.
     */
    private static final int MAX_NAME_NORM_LENGTH=20;
    
    /**
     * Number of workers of the current batch that have not yet finished. init replaces it per
     * batch, each worker decrements it once in onJobDone, and the waiting caller also uses the
     * object as the monitor for wait and notify.
     */
    private AtomicInteger mSyncInteger = null;
    
    /**
     * The context argument is not kept. All state is set up lazily by the first getNameNormResult
     * call.
     */
    public ContactNameNormUtils(Context ctx) {
    }
    
    /**
     * Inner rather than static, so each task reads the enclosing instance's NormListArray and
     * NormMapList for the current batch. Task ids are one-based.
     */
    private class NameNormRunnableTask implements Runnable {
        private int taskId;
        
        public NameNormRunnableTask(int id) {
            taskId = id;
        }
 
        @Override
        public void run() {
            long start = System.currentTimeMillis();
            // Converts the one-based task id to the zero-based position used in both NormListArray
            // and NormMapList. Ids outside 1..8 do nothing.
            int index=taskId-1;
            
            if(index>=0&&index<=7) {
                AILog.d(TAG, "NameNormRunnableTask taskId: "+taskId+" and current run thread is: "+Thread.currentThread().getName());

               // Each worker reads the list and the map at position taskId - 1. The n-th entries
               // added to NormListArray and NormMapList must therefore belong to task n. Both
               // lists are emptied by init() before every batch and by clear().
               ArrayList<String> nameNormList = (ArrayList<String>) NormListArray.get(index);
               Map<String, String> nameNormMap= NormMapList.get(index);
               if(nameNormList==null||nameNormMap==null) {
                   return;
               }
               
               if (nameNormList != null) {
                   String result = null;
                   try {
                       // Each name is mapped to its own alternatives. The key is the name exactly
                       // as it appeared in the input collection, before any cleanup.
                       for (String str : nameNormList) {
                           result = ContactNameNormUtils.getNameNormResult(str);
                           // Null or empty results, such as those for empty or over-long names,
                           // leave no entry, so the merged map can hold fewer keys than the input
                           // has names. A name with no surname match still gets an entry whose
                           // value is the name itself.
                           if (!TextUtils.isEmpty(result)) {
                               nameNormMap.put(str, result);
                           }
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
               
               long end = System.currentTimeMillis();
               AILog.d(TAG, "NameNormRunnableTask "+Thread.currentThread().getName()+" run and end-start is: "+(end-start));
               // Must run once per started task, because the caller's wait loop ends only when the
               // counter created by init has been counted down to zero.
               onJobDone();
            }        
        }
    }
    
    /**
     * Runnables and threads of the current batch. init creates new ones on every call, because a
     * Thread object can be started only once.
     */
    private Runnable task1 = null;
    private Runnable task2 = null;
    private Runnable task3 = null;
    private Runnable task4 = null;
    private Runnable task5 = null;
    private Runnable task6 = null;
    private Runnable task7 = null;
    private Runnable task8 = null;
    private Thread t1=null,t2=null,t3=null,t4=null,t5=null,t6=null,t7=null,t8=null;
    
    /**
     * Returns a new map from each input name to its alternatives, or null for a null or empty
     * collection. The steps must keep this order: init fills the sets and builds containers and
     * threads, splitNameNormList fills the slices, the threads start, the caller blocks until the
     * counter reaches zero, and only then are the per-worker maps merged. Merging earlier would
     * read maps that workers are still writing.
     */
    public Map<String, String> getNameNormResult(Collection<String> nameList) {
        if(nameList==null||nameList.size()==0) {
            return null;
        }
        long start = System.currentTimeMillis();
        // Counted under the class lock, so clear() on any instance keeps the shared surname sets
        // while this batch runs. The count is lowered again only after every worker has finished.
        synchronized (ContactNameNormUtils.class) {
            sRunningBatches++;
        }
        init(nameList.size());
        // Read before any thread starts, so it still equals the full worker count of 2, 4 or 8
        // chosen by init. This value drives the split, the start branch and the merge branch.
        int mTaskNum = mSyncInteger.get();
        AILog.d(TAG, "come into getNameNormResult nameList size is: "+nameList.size()+" and mTaskNum is: "+mTaskNum);
        
        Map<String, String> NormMap=new HashMap<String, String>();
        
        // The slices must be filled before the threads start, because each worker iterates over
        // its slice without any locking.
        splitNameNormList(nameList, mTaskNum);
        int count=0;
        // Only the threads that init created for this count are started. In the smaller cases
        // t5..t8, and also t3 and t4 with two workers, are left untouched.
        if (mTaskNum==TWO) {
            t1.start();
            t2.start();
        } else if(mTaskNum==FOUR){
            t1.start();
            t2.start();
            t3.start();
            t4.start();
        } else if(mTaskNum==EIGHT) {
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            t5.start();
            t6.start();
            t7.start();
            t8.start();
        }
            
        long beforewait = System.currentTimeMillis();
        // Waits until every worker has counted down. The count is re-read inside the monitor
        // before wait(), and onJobDone notifies while holding the same monitor, so the final
        // notify cannot fall between that re-read and the wait. An interrupt only logs and repeats
        // the loop.
        count=mSyncInteger.get();
        while (0 < count) {
            synchronized (mSyncInteger) {
                count=mSyncInteger.get();
                if (0 < count) {
                    try {
                        mSyncInteger.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            count = mSyncInteger.get();
        }
        synchronized (ContactNameNormUtils.class) {
            sRunningBatches--;
        }
        long afterwait = System.currentTimeMillis();
        AILog.d(TAG, "getNameNormResult afterwait-beforewait is: " + (afterwait - beforewait));
        
        // Merged in task order. A name that occurs in two slices gets the same string in both,
        // because the per-name pipeline depends only on the name and static tables. The order of
        // putAll therefore does not change any value.
        if (mTaskNum==TWO) {
            NormMap.putAll(NormMap1);
            NormMap.putAll(NormMap2);
        } else if(mTaskNum==FOUR){
            NormMap.putAll(NormMap1);
            NormMap.putAll(NormMap2);
            NormMap.putAll(NormMap3);
            NormMap.putAll(NormMap4);
        } else if(mTaskNum==EIGHT) {
            NormMap.putAll(NormMap1);
            NormMap.putAll(NormMap2);
            NormMap.putAll(NormMap3);
            NormMap.putAll(NormMap4);
            NormMap.putAll(NormMap5);
            NormMap.putAll(NormMap6);
            NormMap.putAll(NormMap7);
            NormMap.putAll(NormMap8);
        }
        
        long end = System.currentTimeMillis();
        AILog.d(TAG,
                "before go out getNameNormResult NormMap size is: " + NormMap.size()
                        + " and end-start is: " + (end - start));
        
        return NormMap;
    }
    
    
    /**
     * Cuts the collection, in its iteration order, into 2, 4 or 8 contiguous slices and appends
     * them to NormListArray in task order. Slice bounds are fractions of the size rounded down by
     * integer division. With 10 names and four tasks the bounds are 2, 5 and 7, giving slices of
     * 2, 3, 2 and 3 names. With 9 names and eight tasks the first seven slices get one name each
     * and the last gets two. Any other task count adds nothing.
     */
    private void splitNameNormList(Collection<String> nameNormList,int mTaskNum) {
       if(nameNormList==null||nameNormList.size()==0) {
           return;
       }
       long start = System.currentTimeMillis();
       int mSize=nameNormList.size();
       // Created here on the first batch after construction or after clear(), because init only
       // empties this list when it already exists.
       if(NormListArray==null) {
           NormListArray = new ArrayList<List<String>>();
       }

       int i=0;
       Iterator<String> iterator = nameNormList.iterator();
       if(mTaskNum==TWO) {
           // The i < mSize/2 bound rounds down, so with an odd size the second slice is larger: 5
           // names give 2 and 3.
           for(;iterator.hasNext()&&i<mSize;i++){
               if(i<mSize/2) {
                   NormList1.add(iterator.next());
               } else {
                   NormList2.add(iterator.next());
               }
           }
           AILog.d(TAG, "splitNameNormList i = "+i+" and NormList1.size = "+NormList1.size()+" NormList2.size = "+NormList2.size());
           
           // Append order sets each slice's position, which must equal the task id minus one that
           // the matching worker reads.
           NormListArray.add(NormList1);NormListArray.add(NormList2);
          
       } else if(mTaskNum==FOUR) {
           // Bounds 1/4, 1/2 and 3/4 of the size, each rounded down, separate the four slices.
           for(;iterator.hasNext()&&i<mSize;i++){
               if(i<mSize/4) {
                   NormList1.add(iterator.next());
               } else if(i<mSize/2) {
                   NormList2.add(iterator.next());
               }else if(i<mSize*3/4) {
                   NormList3.add(iterator.next());
               } else {
                   NormList4.add(iterator.next());
               }
           }
           AILog.d(TAG, "splitNameNormList i = "+i+" and NormList1.size = "+NormList1.size()+" NormList2.size = "+
                   NormList2.size()+" NormList3.size = "+NormList3.size()+" NormList4.size = "+NormList4.size());
           
           NormListArray.add(NormList1);NormListArray.add(NormList2);NormListArray.add(NormList3);NormListArray.add(NormList4);
           
       }else if(mTaskNum==EIGHT) {
           // Bounds at each eighth of the size, rounded down. With fewer than eight names some
           // early slices stay empty, and their workers finish at once after counting down.
           for(;iterator.hasNext()&&i<mSize;i++){
               if(i<mSize/8) {
                   NormList1.add(iterator.next());
               } else if(i<mSize/4) {
                   NormList2.add(iterator.next());
               }else if(i<mSize*3/8) {
                   NormList3.add(iterator.next());
               } else if(i<mSize/2) {
                   NormList4.add(iterator.next());
               } else if(i<mSize*5/8) {
                   NormList5.add(iterator.next());
               }else if(i<mSize*3/4) {
                   NormList6.add(iterator.next());
               } else if(i<mSize*7/8) {
                   NormList7.add(iterator.next());
               } else {
                   NormList8.add(iterator.next());
               }
           }
           AILog.d(TAG,
                   "splitNameNormList i = " + i + " and NormList1.size = " + NormList1.size()
                           + " NormList2.size = " + NormList2.size() + " NormList3.size = "
                           + NormList3.size() + " NormList4.size = " + NormList4.size()
                           + " NormList5.size = " + NormList5.size() + " NormList6.size = "
                           + NormList6.size() + " NormList7.size = " + NormList7.size()
                           + " NormList8.size = " + NormList8.size());

           // Eight slices in task order, matching the eight maps that init added to NormMapList.
           NormListArray.add(NormList1);NormListArray.add(NormList2);NormListArray.add(NormList3);NormListArray.add(NormList4);
           NormListArray.add(NormList5);NormListArray.add(NormList6);NormListArray.add(NormList7);NormListArray.add(NormList8);
       }
       
       long end = System.currentTimeMillis();
       AILog.d(TAG, "splitNameNormList end-start: " + (end - start));
    }
    
    
    /**
     * Called by each worker when its slice is done. Only the decrement that reaches zero notifies,
     * and it takes the monitor first so the caller waiting on mSyncInteger is woken.
     */
    private void onJobDone() {
        if (mSyncInteger.decrementAndGet() == 0) {
            synchronized (mSyncInteger) {
                mSyncInteger.notify();
            }
        }
    }
    
    /*
     * 对单个联系人姓名进行整合
     */
    private static String getNameNormResult(String input) {       
        // Null or empty names, and names longer than MAX_NAME_NORM_LENGTH, return null and
        // therefore get no entry in the result map.
        if (TextUtils.isEmpty(input)||input.length()>MAX_NAME_NORM_LENGTH) {
            input=null;
            return input;
        }
         
        // A one-character name is returned unchanged, with no cleanup, family-word check or
        // surname search.
        if (input.length() > 1 ) {    
            // Both cleanup expressions work on a copy, so the raw input stays available for the
            // case below.
            String nameTemp=input.replaceAll(replaceRegEx, SPECIAL_CHAR_SPACE);
            nameTemp=nameTemp.replaceAll(replaceLetterDigitRegEx, SPECIAL_CHAR_SPACE);
            // When the cleaned copy has length zero, the raw input is returned as its own result,
            // letters, digits and symbols included.
            if(nameTemp.length()==0) {
                return input;
            }
            // Only an exact match counts. A cleaned name that merely contains FATHER goes on
            // through word removal and the surname search.
            if(FATHER.equals(nameTemp)) {
                StringBuffer fatherBuffer=new StringBuffer();
                for (String str : FATHER_CALL_EXTENTION) {
                    fatherBuffer.append(str+COMBINATION_SEPERATOR);
                }
                input = fatherBuffer.toString();
                return input;
            } else if( MOTHER.equals(nameTemp)) {
                // Same pattern as the FATHER branch, using MOTHER_CALL_EXTENTION.
                StringBuffer fatherBuffer=new StringBuffer();
                for (String str : MOTHER_CALL_EXTENTION) {
                    fatherBuffer.append(str+COMBINATION_SEPERATOR);
                }
                input = fatherBuffer.toString();
                return input;
            } else {
                // Listed words are cut out before surnames are searched, so their characters
                // cannot supply surname positions.
                String nameStr=filtrateMainCityName(nameTemp);
                if(nameStr==null||nameStr.length()==0) {
                  input=null;
                  return input;
                }
                
                long begin = System.currentTimeMillis();
                // Both position lists are computed on the trimmed name. realProcessMethod uses the
                // double list when it is non-empty and the single list otherwise.
                List<Integer> doubleLastnameIndexs = getDoubleLastnameIndex(nameStr);
                List<Integer> singleLastnameIndexs = getSingleLastnameIndex(nameStr);
                long end = System.currentTimeMillis();

                input=realProcessMethod(doubleLastnameIndexs, singleLastnameIndexs, nameStr);
                long finish = System.currentTimeMillis();
                return input;
            }
        } else {
            return input;
        }
    }
    
    /**
     * Prepares a batch and must run before splitNameNormList and before any worker starts. It
     * fills the shared surname sets, picks the worker count and empties the containers left by the
     * previous batch. It then makes sure one slice list and one result map exist per worker, and
     * creates new tasks and threads.
     */
    private void init(int nameSize) {
        long start = System.currentTimeMillis();
        
        // The surname sets are static, so all instances share them. They are refilled on every
        // call and set to null by clear() when no batch is running. The surname index lookups need them filled before any
        // worker runs.
        if (singleLastnameSet == null) {
            singleLastnameSet = new HashSet<String>();
        }
        if (doubleLastnameSet == null) {
            doubleLastnameSet = new HashSet<String>();
        }
        
        int i=0;
        // HashSet ignores repeated keys, so refilling the sets on every batch does not grow them.
        for (i=0; i < CHINESE_SINGLE_LAST_NAME_ARRAY.length; i++) {
            singleLastnameSet.add(CHINESE_SINGLE_LAST_NAME_ARRAY[i]);
        }
        for(i=0;i<CHINESE_DOUBLE_LAST_NAME_ARRAY.length;i++){
            doubleLastnameSet.add(CHINESE_DOUBLE_LAST_NAME_ARRAY[i]);
        }
        
        // Worker count from cores and batch size. Up to seven cores use 2 workers for at most
        // CONTACT_NUM_THRESHOLD names and 4 above that; eight or more cores use 4 and 8. For
        // example, 500 names on a four-core device give 4 workers, and 200 names on an eight-core
        // device also give 4.
        if(CPUNUM<=TWO) {
            if(nameSize<=CONTACT_NUM_THRESHOLD) {
                mSyncInteger=new AtomicInteger(TWO);
            } else {
                mSyncInteger=new AtomicInteger(FOUR);
            }
        } else if(CPUNUM>TWO&&CPUNUM<EIGHT){
            if(nameSize<=CONTACT_NUM_THRESHOLD) {
                mSyncInteger=new AtomicInteger(TWO);
            } else {
                mSyncInteger=new AtomicInteger(FOUR);
            }
        } else {
            if(nameSize<=CONTACT_NUM_THRESHOLD) {
                mSyncInteger=new AtomicInteger(FOUR);
            } else {
                mSyncInteger=new AtomicInteger(EIGHT);
            }
        }
        
        // NormMapList and NormListArray are emptied here, together with the maps and lists of the
        // previous batch, so the map for task n sits at position n-1.
        if(NormMapList==null) {
            NormMapList=new ArrayList<Map<String,String>>();
        }
        // The maps are cleared before the list is emptied, because the same map objects are added
        // back below. Without this they would carry entries from the last batch into the merge.
        for (Map<String, String> map : NormMapList) {
            map.clear();
        }
        NormMapList.clear();
        // Clearing these lists also empties the NormList fields of the last batch, since
        // NormListArray holds those same objects.
        if (NormListArray != null) {
            for (List<String> list : NormListArray) {
                list.clear();
            }
            NormListArray.clear();
        }
        
        // The branch chosen here must match the branches in getNameNormResult and
        // splitNameNormList. All three read the same counter before any worker decrements it.
        int mTaskNum = mSyncInteger.get();
        if(mTaskNum==TWO) {
            // Lists and maps that already exist are reused; entries from an earlier batch were
            // removed above.
            if(NormList1==null) {
                NormList1 = new ArrayList<String>();
            }
            if(NormList2==null) {
                NormList2 = new ArrayList<String>();
            }
            if(NormMap1==null) {
                NormMap1=new HashMap<String, String>();
            }
            if(NormMap2==null) {
                NormMap2=new HashMap<String, String>();
            }
            
            // Add order puts NormMapn at position n-1, where task n looks for it.
            NormMapList.add(NormMap1);NormMapList.add(NormMap2);
            
            // New runnables and threads every batch, since a thread from the last batch has
            // already run and cannot be started again.
            task1 = new NameNormRunnableTask(1);
            task2 = new NameNormRunnableTask(2);
            t1 = new Thread(task1);
            t2 = new Thread(task2);
            
        } else if(mTaskNum==FOUR) {
            if(NormList1==null) {
                NormList1 = new ArrayList<String>();
            }
            if(NormList2==null) {
                NormList2 = new ArrayList<String>();
            }
            if(NormList3==null) {
                NormList3 = new ArrayList<String>();
            }
            if(NormList4==null) {
                NormList4 = new ArrayList<String>();
            }
            if(NormMap1==null) {
                NormMap1=new HashMap<String, String>();
            }
            if(NormMap2==null) {
                NormMap2=new HashMap<String, String>();
            }
            if(NormMap3==null) {
                NormMap3=new HashMap<String, String>();
            }
            if(NormMap4==null) {
                NormMap4=new HashMap<String, String>();
            }
            
            NormMapList.add(NormMap1);NormMapList.add(NormMap2);NormMapList.add(NormMap3);NormMapList.add(NormMap4);
            task1 = new NameNormRunnableTask(1);
            task2 = new NameNormRunnableTask(2);
            task3 = new NameNormRunnableTask(3);
            task4 = new NameNormRunnableTask(4);
            t1 = new Thread(task1);
            t2 = new Thread(task2);
            t3 = new Thread(task3);
            t4 = new Thread(task4);
            
        } else if(mTaskNum==EIGHT) {
            AILog.d(TAG, "init method process mTaskNum is: "+mTaskNum);
            if(NormList1==null) {
                NormList1 = new ArrayList<String>();
            }
            if(NormList2==null) {
                NormList2 = new ArrayList<String>();
            }
            if(NormList3==null) {
                NormList3 = new ArrayList<String>();
            }
            if(NormList4==null) {
                NormList4 = new ArrayList<String>();
            }
            if(NormList5==null) {
                NormList5 = new ArrayList<String>();
            }
            if(NormList6==null) {
                NormList6 = new ArrayList<String>();
            }
            if(NormList7==null) {
                NormList7 = new ArrayList<String>();
            }
            if(NormList8==null) {
                NormList8 = new ArrayList<String>();
            }
            if(NormMap1==null) {
                NormMap1=new HashMap<String, String>();
            }
            if(NormMap2==null) {
                NormMap2=new HashMap<String, String>();
            }
            if(NormMap3==null) {
                NormMap3=new HashMap<String, String>();
            }
            if(NormMap4==null) {
                NormMap4=new HashMap<String, String>();
            }
            if(NormMap5==null) {
                NormMap5=new HashMap<String, String>();
            }
            if(NormMap6==null) {
                NormMap6=new HashMap<String, String>();
            }
            if(NormMap7==null) {
                NormMap7=new HashMap<String, String>();
            }
            if(NormMap8==null) {
                NormMap8=new HashMap<String, String>();
            }
            
            NormMapList.add(NormMap1);NormMapList.add(NormMap2);NormMapList.add(NormMap3);NormMapList.add(NormMap4);
            NormMapList.add(NormMap5);NormMapList.add(NormMap6);NormMapList.add(NormMap7);NormMapList.add(NormMap8);
            
            task1 = new NameNormRunnableTask(1);
            task2 = new NameNormRunnableTask(2);
            task3 = new NameNormRunnableTask(3);
            task4 = new NameNormRunnableTask(4);
            task5 = new NameNormRunnableTask(5);
            task6 = new NameNormRunnableTask(6);
            task7 = new NameNormRunnableTask(7);
            task8 = new NameNormRunnableTask(8);
            
            t1 = new Thread(task1);
            t2 = new Thread(task2);
            t3 = new Thread(task3);
            t4 = new Thread(task4);
            t5 = new Thread(task5);
            t6 = new Thread(task6);
            t7 = new Thread(task7);
            t8 = new Thread(task8);
        }
        
        long end = System.currentTimeMillis();
        AILog.d(TAG, "init method process time start-begin:"+(end-start));
    }
    
    /**
     * Drops all per-batch lists and maps and the static surname sets. The next getNameNormResult
     * call refills the sets and creates new containers. The sets are kept while any batch runs.
     */
    public void clear() {
        // Clears and nulls every per-instance container. Call it only between batches of this
        // instance, since workers read these containers while a batch runs.
        if(NormList1!=null) {
            NormList1.clear();NormList1=null;
        }
        if(NormList2!=null) {
            NormList2.clear();NormList2=null;
        }
        if(NormList3!=null) {
            NormList3.clear();NormList3=null;
        }
        if(NormList4!=null) {
            NormList4.clear();NormList4=null;
        }
        if(NormList5!=null) {
            NormList5.clear();NormList5=null;
        }
        if(NormList6!=null) {
            NormList6.clear();NormList6=null;
        }
        if(NormList7!=null) {
            NormList7.clear();NormList7=null;
        }
        if(NormList8!=null) {
            NormList8.clear();NormList8=null;
        }
        if(NormListArray!=null) {
            NormListArray.clear();NormListArray=null;
        }
        
        if(NormMap1!=null) {
            NormMap1.clear();NormMap1=null;
        }
        if(NormMap2!=null) {
            NormMap2.clear();NormMap2=null;
        }
        if(NormMap3!=null) {
            NormMap3.clear();NormMap3=null;
        }
        if(NormMap4!=null) {
            NormMap4.clear();NormMap4=null;
        }
        if(NormMap5!=null) {
            NormMap5.clear();NormMap5=null;
        }
        if(NormMap6!=null) {
            NormMap6.clear();NormMap6=null;
        }
        if(NormMap7!=null) {
            NormMap7.clear();NormMap7=null;
        }
        if(NormMap8!=null) {
            NormMap8.clear();NormMap8=null;
        }
        if(NormMapList!=null) {
            NormMapList.clear();NormMapList=null;
        }
        
        // The shared sets are dropped only when no batch in any instance is counted as running.
        // Otherwise they are kept, and the next init refills them either way.
        synchronized (ContactNameNormUtils.class) {
            if (sRunningBatches == 0) {
                if(singleLastnameSet!=null) {
                    singleLastnameSet.removeAll(singleLastnameSet);singleLastnameSet=null;
                }
                if(doubleLastnameSet!=null) {
                    doubleLastnameSet.removeAll(doubleLastnameSet);doubleLastnameSet=null;
                }
            }
        }
        
    }
    
    /**
     * Cuts listed words out of a name, trying each CHINESE_MAIN_CITY entry in array order against
     * the text left by earlier cuts and removing at most two. For each entry only its first
     * occurrence counts, and it is cut as a prefix, a suffix or a middle piece. A text equal to an
     * entry is returned whole, so a cut always leaves at least one character. With P a listed
     * word, PAB, APB and ABP each become AB.
     */
    private static String filtrateMainCityName(String input) {
        
        // Null or empty input returns null.
        if(input==null||input.length()==0) {
            input=null;
            return input;
        }
        
        int i = 0,index=0;
        int count = 0;
        
        for (i = 0; i < CHINESE_MAIN_CITY.length; i++) {
            
            index = 0;
            index = input.indexOf(CHINESE_MAIN_CITY[i], index);
            if (index != -1) {
                
                // A text of three characters or fewer at the time of the match, containing TEACHER
                // or CHAIRMAN, is returned in its current form with the title kept.
                if(input.length()<=THREE&&(TEACHER.equals(CHINESE_MAIN_CITY[i])||CHAIRMAN.equals(CHINESE_MAIN_CITY[i]))) {
                    return input;
                }

                // A prefix match that covers the whole text returns the text unchanged; otherwise
                // the prefix is dropped.
                if (index == 0) {
                    if (CHINESE_MAIN_CITY[i].length() == input.length()) {
                        return input;
                    } else {                        
                        // The second cut ends the scan, and later entries are not tried even if
                        // they occur.
                        if (++count == TWO) {
                            input = input.substring(CHINESE_MAIN_CITY[i].length());
                            break;
                        } else {
                            input = input.substring(CHINESE_MAIN_CITY[i].length());
                        }
                    }
                } else if (index > 0) {
                    // A match that ends the text is cut as a suffix, keeping the index characters
                    // before it.
                    if (CHINESE_MAIN_CITY[i].length() + index == input.length()) {
                        if (++count == TWO) {
                            input = input.substring(0, index);
                            break;
                        } else {
                            input = input.substring(0, index);
                        }
                    } else {
                        // A match inside the text is spliced out, joining the parts before and
                        // after it.
                        if (++count == TWO) {
                            StringBuffer sb =new StringBuffer();
                            sb.append(input.substring(0, index)).append(
                                    input.substring(CHINESE_MAIN_CITY[i].length() + index,
                                            input.length()));
                            input = sb.toString();
                            break;
                        } else {
                            StringBuffer sb = new StringBuffer();
                            sb.append(input.substring(0, index)).append(
                                    input.substring(CHINESE_MAIN_CITY[i].length() + index,
                                            input.length()));
                            input = sb.toString();
                        }
                    }
                }
            }
        }
        return input;
    }
    
    /**
     * Returns the positions of characters found in singleLastnameSet, or null when none match.
     * With isHashSet true each position is tested, so positions ascend and repeats all appear: for
     * XSYS, with only S a surname, the result is [1, 3]. init must have filled singleLastnameSet
     * first.
     */
    private static List<Integer> getSingleLastnameIndex(String name) {
        
        long start = System.currentTimeMillis();

        List<Integer> indexs = null;
        
        // Array branch: first occurrence of each surname, in array order, so positions may be
        // unsorted and a repeated surname counts once.
        if (!isHashSet) {
            int i = 0, index = 0;
            for (i = 0; i < CHINESE_SINGLE_LAST_NAME_ARRAY.length; i++) {
                index = 0;
                index = name.indexOf(CHINESE_SINGLE_LAST_NAME_ARRAY[i], index);
                if (index != -1) {
                    if (indexs == null) {
                        indexs = new ArrayList<Integer>();
                    }
                    indexs.add(index);
                }
            }
        } else {   
            // substring(i, i + 1) takes one UTF-16 unit, so a character outside the Basic
            // Multilingual Plane is tested as two halves.
            for (int i = 0; i < name.length(); i++) {
                if (singleLastnameSet.contains(name.substring(i, i + 1))) {
                    if (indexs == null) {
                        indexs = new ArrayList<Integer>();
                    }
                    indexs.add(i);
                }
            }
        }

        long end = System.currentTimeMillis();
        
        return indexs;
    }
    
    /**
     * Returns the start positions of two-character windows found in doubleLastnameSet, or null
     * when none match; windows may overlap. The loop stops one short of the end so that i + 2
     * stays within the name, which means a one-character name yields null.
     */
    private static List<Integer> getDoubleLastnameIndex(String name) {
         
        List<Integer> indexs=null;         
        
        if(!isHashSet) {
            int i=0,index=0;
            for(i=0;i<CHINESE_DOUBLE_LAST_NAME_ARRAY.length;i++){
                index=0;
                index=name.indexOf(CHINESE_DOUBLE_LAST_NAME_ARRAY[i],index);
                if(index!=-1){
                    if(indexs==null){
                        indexs=new ArrayList<Integer>();
                    }
                    indexs.add(index);
                }
            }
        } else {
            for (int i = 0; i < name.length()-1; i++) {
                if (doubleLastnameSet.contains(name.substring(i,i+2))) {
                    if (indexs == null) {
                        indexs = new ArrayList<Integer>();
                    }
                    indexs.add(i);
                }
            }           
        }
        return indexs;
    }
    
    /**
     * Builds the comma-separated alternatives from the surname positions: firstIndexs holds
     * two-character surname starts, secondIndexs single surname positions. Any double match wins
     * and the single list is then ignored. Branches key on where the first surname sits and on the
     * name length, and any combination without a branch returns the name unchanged. In the
     * examples below S, T and U are surname characters and other capitals are ordinary characters.
     */
    private static String realProcessMethod(List<Integer> firstIndexs, List<Integer> secondIndexs,
            String name) {
        // A null or empty name returns null.
        if (TextUtils.isEmpty(name) || name.length() <= 0) {
            name=null;
            return name;
        }

        // Each counter is 1 when its list is missing or empty, and 0 when it holds positions.
        int count_double = 0, count_single = 0;
        if (firstIndexs == null || firstIndexs.size() == 0) {
            count_double++;
        }
        if (secondIndexs == null || secondIndexs.size() == 0) {
            count_single++;
        }

        // With neither kind of surname found, the trimmed name itself is returned, so the result
        // map still gets an entry for it.
        if (count_double == 1 && count_single == 1) {
            // 没有找到相匹配的名字
            return name;
        }

        // Only a single double-surname match is handled. Two or more double matches leave the name
        // unchanged.
        if (count_double == 0) {
            // 双字姓说明
            if (firstIndexs.size() == 1) { // 说明只找到一个双字姓，而没有多个分界点
                                           // 姓和名分别拼接
                int index = firstIndexs.get(0);

                // With SS a double surname, SSAB gives SSA,SSAB. Only the first four characters
                // are read, so SSABC gives the same. Names of three characters or fewer stay
                // unchanged.
                if (index == 0) { // 说明该双字姓索引是0
                    if (name.length() > 3) { // 这个符号很重要。比如:东方大名字;双姓在最前面
                        StringBuffer stringBuffer=new StringBuffer();
                        stringBuffer.append(name.substring(index, index + 3)+COMBINATION_SEPERATOR)
                                .append(name.substring(index, index + 4)) ;
                       name=stringBuffer.toString();
                    } 
                } else if (index == 1) {// 说明该双字姓索引是1
                    if (name.length() == 3) {
                        StringBuffer stringBuffer=new StringBuffer();
                        stringBuffer.append(name.substring(index, index + 2)).append(
                                        name.substring(index - 1, index));
                        name=stringBuffer.toString();
                    } else if (name.length() == 4) {
                        StringBuffer stringBuffer=new StringBuffer();
                        stringBuffer.append(name.substring(index, index + 2)).append(
                                name.substring(index - 1, index)).append(COMBINATION_SEPERATOR)
                                .append(name.substring(index, index + 3));
                       name=stringBuffer.toString();
                    } else {
                        StringBuffer stringBuffer=new StringBuffer();
                        stringBuffer.append(name.substring(index, index + 2)).append(
                                name.substring(index - 1, index)).append(COMBINATION_SEPERATOR)
                                .append(name.substring(index, index + 3)).append(COMBINATION_SEPERATOR)
                                .append(name.substring(index, index + 4));
                        name=stringBuffer.toString();
                    }
                } else if (index == 2) {// 说明该双字姓索引是2
                    if (name.length() == 4) {
                        StringBuffer stringBuffer=new StringBuffer();
                        stringBuffer.append(name.substring(index, index + 2)).append(name.substring(index - 1, index))
                                .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 2))
                                .append(name.substring(index - 2, index));
                        name=stringBuffer.toString();
                    } else if (name.length() == 5) {
                        StringBuffer stringBuffer=new StringBuffer();
                        stringBuffer.append(name.substring(index, index + 2)).append(name.substring(index - 1, index))
                                .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 2))
                                .append(name.substring(index - 2, index)).append(COMBINATION_SEPERATOR)
                                .append(name.substring(index, index + 3));
                        name=stringBuffer.toString();
                    } else {
                      StringBuffer stringBuffer=new StringBuffer();
                      stringBuffer.append(name.substring(index, index + 2)).append(name.substring(index - 1, index))
                              .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 2))
                              .append(name.substring(index - 2, index)).append(COMBINATION_SEPERATOR)
                              .append(name.substring(index, index + 3)).append(COMBINATION_SEPERATOR)
                              .append(name.substring(index, index + 4));
                      name=stringBuffer.toString();
                    }
                }
            }

        } else {

            // Single-surname path, taken only when no double surname matched. Branches exist for
            // one, two or three positions, and four or more return the name unchanged.
            if (count_single == 0) {
                // 单字姓说明
                if (secondIndexs.size() == 1) { // 说明只找到一个单字姓，而没有多个分界点 姓和名分别拼接
                    int index = secondIndexs.get(0);
                    // Surname first: SAB gives AB,SA,SAB. Only the first three characters are
                    // read, so SABC gives the same, and a two-character name stays unchanged.
                    if (index == 0) {
                        if (name.length() > 2) {
                            StringBuffer stringbuffer=new StringBuffer();
                            stringbuffer.append(name.substring(index + 1, index + 3)+COMBINATION_SEPERATOR);
                            stringbuffer.append(name.substring(index, index + 2)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 3));
                            name=stringbuffer.toString(); 
                        }
                    } else if (index == 1) {
                        // Surname second: XS gives SX, XSA gives SX,SA, and four or more
                        // characters give SX,SA,SAB,AB from the first four.
                        if (name.length() == 2) {
                            StringBuffer stringbuffer=new StringBuffer();
                            stringbuffer.append(name.substring(index, index + 1)).append(
                                    name.substring(index - 1, index));
                            name=stringbuffer.toString();
                        } else if (name.length() == 3) {
                            StringBuffer stringbuffer=new StringBuffer();
                            stringbuffer.append(name.substring(index, index + 1)).append(name.substring(index - 1, index))
                                    .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 2));
                            name=stringbuffer.toString();
                        } else {
                            StringBuffer stringbuffer=new StringBuffer();
                            stringbuffer.append(name.substring(index, index + 1)).append(name.substring(index - 1, index))
                                    .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 2))
                                    .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 3))
                                    .append(COMBINATION_SEPERATOR).append(name.substring(index + 1, index + 3));
                            name=stringbuffer.toString();
                        }

                    } else if (index == 2) {
                        // Surname third: XYS gives XY,SY,SXY, XYSA gives XY,SXY,SY,SA, and five or
                        // more characters give XY,SXY,SY,SA,AB,SAB.
                        if (name.length() == 3) {
                            StringBuffer stringbuffer=new StringBuffer();
                            stringbuffer.append(name.substring(index - 2, index)).append(COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 1)).append(name.substring(index - 1, index))
                                    .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 1))
                                    .append(name.substring(index - 2, index));
                            name=stringbuffer.toString();
                        } else if (name.length() == 4) {
                            StringBuffer stringbuffer=new StringBuffer();
                            stringbuffer.append(name.substring(index - 2, index)).append(COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 1)).append(name.substring(index - 2, index))
                                    .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 1))
                                    .append(name.substring(index - 1, index)).append(COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 2));
                            name=stringbuffer.toString();
                        } else {
                            StringBuffer stringbuffer=new StringBuffer();
                            stringbuffer.append(name.substring(index - 2, index)).append(COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 1)).append(name.substring(index - 2, index))
                                    .append(COMBINATION_SEPERATOR).append(name.substring(index, index + 1))
                                    .append(name.substring(index - 1, index)).append(COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 2)).append(COMBINATION_SEPERATOR)
                                    .append(name.substring(index + 1, index + 3)).append(COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 3));
                            name=stringbuffer.toString();
                        }
                    } else if (index >= 3) {
                        // Surname at position 3 or later, with only nearby characters used. As the
                        // last character, WXYS gives SY,XY,SXY; as the second-last, WXYSA gives
                        // just SA; with two or more after it, WXYSAB gives SA,AB,SAB.
                        StringBuffer stringbuffer=new StringBuffer();
                        if (index == name.length() - 1) {
                            stringbuffer.append(name.substring(index, index + 1)).append(name.substring(index - 1, index)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index - 2, index)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 1)).append(name.substring(index - 2, index));
                            name=stringbuffer.toString();
                        } else if (index == name.length() - 2){
                            stringbuffer.append(name.substring(index, index + 2));
                            name=stringbuffer.toString();
                        }else if(index <= name.length() - 3){
                            stringbuffer.append(name.substring(index, index + 2)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index + 1, index + 3)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 3));
                            name=stringbuffer.toString();
                        }
                    }
                } else if (secondIndexs.size() == 2) {   
                    // 说明单字姓找到两个多个分界点
                    int index = secondIndexs.get(0);
                    // With isHashSet true the positions ascend, so index is the earlier surname
                    // and index_two the later one.
                    int index_two = secondIndexs.get(1);
                    if (index == 0) { //姓在最前面 
                        // Both characters are surnames: ST gives ST,TS.
                        if (name.length() == 2) {
                          StringBuffer stringbuffer=new StringBuffer();
                          stringbuffer.append(name.substring(index, index + 2)+COMBINATION_SEPERATOR)
                                  .append(name.substring(index+1, index + 2)).append(name.substring(index,index+1));
                          name=stringbuffer.toString();
                        } else if (name.length() >= 3) {
                            StringBuffer stringbuffer=new StringBuffer();
                            // Second surname last: SAT gives SAT,SA,AT,TA,TSA. Only the first
                            // three characters are read, so in a longer name the later surname
                            // itself is not used.
                            if (index_two == name.length() - 1) { //最后一个字是姓
                                stringbuffer.append(name.substring(index, index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index, index + 2)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 2, index + 3))
                                        .append(name.substring(index + 1, index + 2)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 2, index + 3))
                                        .append(name.substring(index, index + 2));
                                name=stringbuffer.toString();
                            } else if (index_two == name.length() -2 ) {  //倒数第二个字是姓
                                // Second surname second-last: STA gives ST,TA,TS,STA, built from
                                // the first three characters only.
                                stringbuffer.append(name.substring(index, index + 2)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 2))
                                        .append(name.substring(index, index + 1)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index, index + 3));
                                name=stringbuffer.toString();
                            } else if (index_two <=name.length() -3){  //姓在最前面 ，index_two小于倒数第三个值
                                // Two or more characters after the second surname. Adjacent
                                // surnames: STAB gives ST,STA,TA,TS,AB,TAB. Further apart: SATBC
                                // gives SA,SAT,AT,TA,TSA,TB,BC,TBC.
                                if(index_two-index ==1) {
                                    stringbuffer.append(name.substring(index, index + 2)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index, index + 3)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index+1, index + 3)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index+1, index + 2)).append(name.substring(index, index + 1)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index_two+1, index_two + 3)+COMBINATION_SEPERATOR)
                                    .append(name.substring(index_two, index_two + 3));
                                    name=stringbuffer.toString();  
                                    
                                } else if(index_two-index >=2) {                               
                                    stringbuffer.append(name.substring(index, index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index, index + 3)+COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 3)+COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(name.substring(index_two - 1, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(name.substring(index_two - 2, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two + 1, index_two + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 3));
                                    name=stringbuffer.toString();    
                                }
                            }
                        } 
                    } else if (index == 1) {  //姓在第二的位置
                        // First surname at position 1 in a three-character name, so the second is
                        // last: XST gives XS,ST,SX,TXS,TS.
                        if (name.length() == 3) { 
                          StringBuffer stringbuffer=new StringBuffer();
                          stringbuffer.append(name.substring(index - 1, index + 1)+COMBINATION_SEPERATOR)
                                  .append(name.substring(index, index + 2)+COMBINATION_SEPERATOR)
                                  .append(name.substring(index, index + 1)).append(name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                  .append(name.substring(index + 1, index + 2)).append(name.substring(index - 1, index + 1) +COMBINATION_SEPERATOR)
                                  .append(name.substring(index + 1, index + 2)).append(name.substring(index, index + 1));
                          name=stringbuffer.toString();  
                        } else if (name.length() >= 4) {
                            StringBuffer stringbuffer=new StringBuffer();
                             // Second surname last: XSAT gives SX,SAT,SA,AT,TA,TSA.
                             if (index_two == name.length() - 1) { // 最后的一个是姓
                                stringbuffer.append(name.substring(index, index + 1)).append(
                                        name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                        .append(name.substring(index, index + 3) + COMBINATION_SEPERATOR)
                                        .append(name.substring(index, index + 2) + COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 3) + COMBINATION_SEPERATOR)
                                        .append(name.substring(index_two, index_two + 1)).append(
                                                name.substring(index_two - 1, index_two) + COMBINATION_SEPERATOR)
                                        .append(name.substring(index_two, index_two + 1)).append(
                                                name.substring(index_two - 2, index_two));
                                name=stringbuffer.toString(); 
                            } else if (index_two == name.length() - 2) {  //姓是倒数第二个字
                                // Second surname second-last. Adjacent: XSTA gives
                                // XS,SX,ST,STA,TA,TS,TXS. Apart: XSATB gives
                                // SX,SA,SAT,AT,TA,TSA,TB.
                                if(index_two-index ==1) {
                                    stringbuffer.append(name.substring(index - 1, index + 1) +COMBINATION_SEPERATOR)
                                        .append(name.substring(index, index + 1)).append(name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                        .append(name.substring(index , index + 2)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index , index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 2)).append(name.substring(index,index + 1)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 2)).append(name.substring(index -1,index +1));
                                    name=stringbuffer.toString(); 
                                } else if(index_two-index >=2) {                                   
                                    stringbuffer.append(name.substring(index, index + 1)).append(
                                            name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index, index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 1, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 2, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 2));
                                    name=stringbuffer.toString(); 
                                }
                            } else if (index_two <= name.length() - 3) {
                                // Two or more characters after the second surname. Adjacent: XSTAB
                                // gives XS,SX,ST,STA,TA,TS,TXS,TAB,AB. Apart: XSATBC gives
                                // SX,SA,SAT,AT,TA,TSA,TB,TBC,BC.
                                if(index_two-index ==1) {
                                    stringbuffer.append(name.substring(index - 1, index + 1) +COMBINATION_SEPERATOR)
                                        .append(name.substring(index, index + 1)).append(name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                        .append(name.substring(index , index + 2)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index , index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 2)).append(name.substring(index,index + 1)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index + 1, index + 2)).append(name.substring(index -1,index +1)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index_two, index_two + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index_two+ 1, index_two + 3));
                                    name=stringbuffer.toString(); 
                                } else if(index_two-index >=2) {                          
                                    stringbuffer.append(name.substring(index, index + 1)).append(
                                            name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index, index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 1, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 2, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two + 1, index_two + 3));
                                    name=stringbuffer.toString();
                                }                     
                            }
                        }
                    } else if (index >= 2) {
                        // First surname at position 2 or later. With four characters the surnames
                        // can only sit at 2 and 3: XYST gives XY,YS,ST,SY,SXY,TS,TYS.
                        StringBuffer stringbuffer=new StringBuffer();
                        if (name.length() == 4) {
                          stringbuffer.append(name.substring(index - 2, index) + COMBINATION_SEPERATOR)
                                  .append(name.substring(index - 1, index + 1) + COMBINATION_SEPERATOR)
                                  .append(name.substring(index , index + 2) + COMBINATION_SEPERATOR)
                                  .append(name.substring(index , index + 1)).append(name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                  .append(name.substring(index , index + 1)).append(name.substring(index - 2, index) + COMBINATION_SEPERATOR)
                                  .append(name.substring(index + 1, index + 2)).append(name.substring(index , index + 1) +COMBINATION_SEPERATOR)
                                  .append(name.substring(index + 1, index + 2)).append(name.substring(index - 1,index +1));
                          name=stringbuffer.toString();
                            
                        } else if (name.length() >= 5) {
                            // Second surname last. Adjacent: WXYST gives YS,XY,SY,ST,SXY,TS,TYS.
                            // Apart: XYSAT gives XY,SY,SAT,SA,SXY,AT,TA,TSA.
                            if (index_two == name.length() - 1) { // 姓说明最后一个字是姓
                                if(index_two-index ==1) { 
                                    stringbuffer.append(name.substring(index -1, index + 1) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index -2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 1, index) +COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 1, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 2, index_two));
                                    name=stringbuffer.toString();
                                } else if (index_two-index >=2) {                                  
                                    stringbuffer.append(name.substring(index -2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index -1, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 1, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 2, index_two));
                                    name=stringbuffer.toString();
                                }
                            } else if (index_two == name.length() - 2) {//姓说明倒数第二个字是姓
                                // Second surname second-last. Adjacent: XYSTA gives
                                // XY,SY,SXY,ST,STA,TA,TS,TYS,YS. Apart: XYSATB gives
                                // XY,SY,SXY,SA,SAT,AT,TA,TSA,TB.
                                if(index_two-index ==1) {
                                    stringbuffer.append(name.substring(index -2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 1, index) +COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index  + 1, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 2)).append(name.substring(index , index + 1) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 2)).append(name.substring(index - 1,index +1) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index - 1,index +1));
                                    name=stringbuffer.toString();
                                    
                                } else if (index_two-index >=2) {
                                    stringbuffer.append(name.substring(index -2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 1, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 2, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 2));
                                    name=stringbuffer.toString();
                                }
                            } else if (index_two <= name.length() - 3) {
                                // Two or more characters after the second surname. Adjacent:
                                // XYSTAB gives the XYSTA list followed by TAB,AB. Apart: XYSATBC
                                // gives XY,SY,SXY,SA,SAT,AT,TA,TSA,TB,TBC,BC.
                                if(index_two-index ==1) {
                                    stringbuffer.append(name.substring(index -2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 1, index) +COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index  + 1, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 2)).append(name.substring(index , index + 1) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 2)).append(name.substring(index - 1,index +1) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index - 1,index +1)+ COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 3)+ COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two + 1, index_two + 3));
                                    name=stringbuffer.toString();
                                } else if (index_two-index >=2) {
                                   
                                    stringbuffer.append(name.substring(index -2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 1, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 1)).append(name.substring(index - 2, index) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index , index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index + 1, index + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 1, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 1)).append(
                                                    name.substring(index_two - 2, index_two) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 2) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two, index_two + 3) + COMBINATION_SEPERATOR)
                                            .append(name.substring(index_two + 1, index_two + 3));
                                    name=stringbuffer.toString();
                                }
                            }
                        }
                    }
                } else if (secondIndexs.size() == 3) {  //单字姓出现了三次
                    
                    //姓在最前面的情况
                    int index = secondIndexs.get(0);
                    // Three surnames, the first at the start: only a three-character name is
                    // handled, and STU gives TU,STU,ST,UST. Any other layout returns the name
                    // unchanged.
                    if(index==0) {
                        if (name.length() == 3) {
                            StringBuffer stringbuffer=new StringBuffer();
                            stringbuffer.append(name.substring(index + 1, index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index, index + 3)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index,index+2)+COMBINATION_SEPERATOR)
                                        .append(name.substring(index+2,index+3)).append(name.substring(index,index+2));
                            name=stringbuffer.toString();
                        } 
                    }       
                }
            }
        }

        // Combinations without a branch reach here with the trimmed name unchanged, and the worker
        // stores it as the name's own result.
        return name;
    }

}
