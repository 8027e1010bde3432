/*
 * Runs the startup sequence of splash screens and a progress bar while a background thread loads
 * tables, images and saved state, and holds the loaders those steps share. Game data comes from
 * packed archives: each header holds an entry count and a table of little-endian offsets, and
 * locateEntry turns an entry number into the offset and length that loadImage and extractBlock
 * use. loadFile looks for a file in the application jar, then in a record store of the same name,
 * then through downloadFile, and can cache that last result in a record store. The loader thread
 * steps through pendingAction states that paint draws from. After each progress step it blocks in
 * awaitSignal until showNotify or quit sets the signal. saveGameState writes settings, scores and
 * a saved round to one record, and loadGameState reads them back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class StartupCanvas extends GameScreen implements Runnable {
  /**
   * Menu archive read by the constructor; startup takes its icons and then drops the reference, so
   * unloadGameData has to read menu.dat again.
   */
  static byte[] menuData;
  /**
   * Course number whose data is in courseData; loadCourse uses the pair to skip reloading the
   * course that is already loaded.
   */
  static int loadedIndex;
  static byte[] courseData;
  /**
   * Indexed by course number in loadCourse, so a course index must stay within these four entries.
   */
  static final String[] courseFiles = new String[] {
    "bckhrn.dat", "crmsn.dat", "srt.dat", "blstn.dat"
  };
  /**
   * Set once startup has finished every loading step.
   */
  static boolean started;
  /**
   * Percent of the bar that drawProgressBar fills, from 0 to 100; updateProgress sets it.
   */
  static int progress;
  /**
   * Starts true so the loader does not block before the first showNotify or hideNotify; hideNotify
   * clears it to hold loading while the canvas is hidden.
   */
  static boolean signalled = true;
  static Image operatorLogo;
  static Image publisherLogo;
  static Image introImage;
  static Image developerLogo;
  static Image progressBarImage;
  static Image titleImage;
  /**
   * Time the progress phase began; updateProgress measures its minimum display time from it.
   */
  static long startTime;
  /**
   * Installed as Golf.strings by the constructor and read by position everywhere, for example 18
   * and 19 for load errors, 65 for the wait text and 217 for the title, so inserting or removing
   * an entry shifts every later index.
   */
  static String[] strings = {"\u5e10\u6237\u5df2\u521b\u5efa", "\u767b\u9646\u6210\u529f",
    "\u6b64\u540d\u5b57\u5df2\u88ab\u4f7f\u7528\uff0c\u8bf7\u4f7f\u7528\u5176\u4ed6\u540d\u79f0",
    "\u6392\u540d\u7b2c", "!", "", "", "\u8fd9\u4e0d\u662f\u4f60\u6700\u597d\u7684\u6210\u7ee9",
    "\u83b7\u80dc\uff01",
    "\u7528\u6237\u540d\u5fc5\u987b\u57284-15\u4e2a\u5b57\u7b26\u4e4b\u95f4\uff0c\u7535\u8bdd\u53f7\u7801\u53ea\u80fd\u662f\u963f\u62c9\u4f2f\u6570\u5b57.",
    "\u5f53\u524d\u9526\u6807\u8d5b", "\u6ca1\u6709\u53ef\u7528\u7684\u9526\u6807\u8d5b",
    "\u6309\u786e\u8ba4\u8fdb\u884c\u7f16\u8f91", "\u8f93\u5165\u4f60\u7684\u540d\u5b57",
    "\u521b\u5efa\u7528\u6237\u540d", "\u9ec4\u91d1\u9ad8\u5c14\u592b\u9526\u6807\u8d5b", "\u7528\u6237\u540d",
    "\u79fb\u52a8\u7535\u8bdd\u53f7\u7801\uff1a", "", "", "", "", "\u9519\u8bef", "\u53d6\u6d88\u6388\u6743",
    "\u4e2a\u4eba\u7eaa\u5f55", "\u597d\u7403", "\u5206", "\u6c99\u5730\u6551\u7403",
    "\u6f02\u4eae\u4e00\u51fb", "\u6700\u8fdc\u5f00\u7403", "\u7801", "\u6700\u8fdc\u63a8\u6746",
    "\u82f1\u5c3a", "\u7403\u6d1e", "\u6700\u7ec8\u7ed3\u679c", "\u7403\u51fa\u754c\uff1a\u6746\u6570+1",
    "\u6c34\u969c\u788d\u533a\uff1a\u6746\u6570+1", "\u7ee7\u7eed", "\u9886\u5148.", "\u5f97\u5206+", "\u6d1e",
    "\u4e00\u6746\u8fdb\u6d1e", "\u8001\u9e70\u7403", "\u4e09\u8001\u9e70\u7403", "\u53cc\u8001\u9e70\u7403",
    "\u5c0f\u9e1f\u7403", "\u6807\u51c6\u6746", "\u535a\u57fa", "\u53cc\u535a\u57fa",
    "\u8d85\u8fc7\u9650\u5236", "\u5e2e\u52a9", "\u6807\u51c6\u6746", "\u666e\u901a", "\u9ad8\u7ea7",
    "\u804c\u4e1a", "\u4f7f\u7528\u5de6,\u53f3\u952e\u67e5\u770b\u9690\u85cf\u5217", "\u5173\u4e8e",
    "\u4fdd\u5b58\u7684\u6e38\u620f\u4e0e\u6392\u884c\u699c\u6216\u8bb0\u5f55\u4e0d\u7b26.\u7ee7\u7eed\u5417\uff1f",
    "\u6e38\u620f\u5df2\u4fdd\u5b58",
    "\u4fdd\u5b58\u8fc7\u7684\u6e38\u620f\u5c06\u88ab\u8986\u76d6.\u7ee7\u7eed\u5417",
    "\u6ca1\u6709\u4fdd\u5b58\u8fc7\u7684\u6e38\u620f",
    "\u6240\u6709\u6570\u636e\u90fd\u88ab\u6062\u590d\u5230\u521d\u59cb\u72b6\u6001.\u786e\u5b9a\u5417?",
    "\u8bf7\u5728\u63d0\u793a\u51fa\u73b0\u65f6\u51fb\u7403\uff0c\u7136\u540e\u5c06\u624b\u673a\u4f20\u7ed9\u670b\u53cb\u4eec",
    "\u5f53\u524d\u6e38\u620f\u7684\u6570\u636e\u5c06\u4e22\u5931.\u4f60\u8981\u7ee7\u7eed\u5417?",
    "\u7eaa\u5f55", "\u8bf7\u7a0d\u5019...", "\u521d\u59cb\u5316\u8bb0\u5f55\u6210\u529f", "\u65e0\u6548",
    "\u6325\u6746\u529b\u91cf", "\u63a8\u6746", "\u4f7f\u7528\u66f2\u7ebf", "\u4f7f\u7528\u4fa7\u65cb",
    "\u6d1e\u4f4d\u7f6e", "\u4fdd\u5b58", "\u98ce", "\u5176\u4ed6\u8bf4\u660e",
    "\u6309<\u4e0b>\u952e\u540e\u6446.\u6309\u5f97\u8d8a\u957f,\u4f60\u6309<\u4e0a>\u952e\u65f6\u6325\u6746\u7684\u529b\u91cf\u5c31\u8d8a\u5927.\u5982\u679c\u62ac\u5230\u6700\u9ad8\u70b9\u8fd8\u6ca1\u6709\u6325\u6746\u7684\u8bdd,\u529b\u91cf\u5c31\u5f00\u59cb\u4e0b\u964d.\u5728\u975e\u7403\u9053\u6bd4\u5982\u6742\u8349\u5730\u6216\u6c99\u5730\u91cc\u51fb\u7403\uff0c\u4e5f\u4f1a\u4f7f\u529b\u91cf(\u8ddd\u79bb)\u51cf\u5c11.",
    "\u5c0f\u5fc3\u628a\u63e1\u63a8\u6746\u7684\u529b\u91cf.\u53f3\u4e0b\u89d2\u7684\u529b\u91cf\u5c3a\u663e\u793a\u4e86\u62ac\u6746\u540e\u7684\u529b\u91cf\u767e\u5206\u6bd4.\u5de6\u4e0b\u89d2\u7684\u503e\u659c\u8868\u663e\u793a\u4e86\u7403\u6d1e\u533a\u7684\u503e\u659c\u5ea6\uff0e\u5982\u679c\u503e\u659c\u5f88\u5927\uff0c\u770b\u770b\u5de6\u4e0a\u89d2\u7684\u76ee\u6807\u6307\u793a\u5668.\u4f60\u53ef\u4ee5\u7528\u5de6\u53f3\u952e\u8c03\u6574\u76ee\u6807.\u5728\u7403\u6d1e\u533a,\u8ddd\u79bb\u5c3a\u7531\u84dd\u8272\u53d8\u4e3a\u7eff\u8272\u5e76\u663e\u793a\u79bb\u7403\u6d1e\u7684\u5c3a\u6570.",
    "\u94a9\u5b50\u548c\u5f2f\u66f2\u7684\u8584\u7247\u53ef\u4ee5\u4f7f\u7403\u5148\u5f80\u4e00\u4e2a\u65b9\u5411\u524d\u8fdb,\u7136\u540e\u8f6c\u5411\u76f8\u53cd\u7684\u65b9\u5411.\u5f53\u4f60\u589e\u52a0\u5f2f\u66f2\u6548\u679c\u7684\u65f6\u5019\u66f2\u7ebf\u6307\u793a\u7ebf\u90fd\u4f1a\u76f8\u5e94\u5730\u5f2f\u66f2.\u8fd9\u5728\u7ed5\u8fc7\u969c\u788d\u548c\u907f\u5f00\u4e0d\u5229\u5730\u5f62\u7684\u65f6\u5019\u975e\u5e38\u6709\u6548.",
    "\u4fa7\u65cb\u7403\u53ea\u6709\u5728\u7403\u6d1e\u533a\u624d\u6709\u6548.\u5728\u8349\u6bd4\u8f83\u957f\u7684\u5730\u65b9\u6216\u8005\u6c99\u5730\u4e2d\u7684\u6548\u679c\u4f1a\u6bd4\u8f83\u5dee.\u7403\u6746\u62ac\u5f97\u8d8a\u9ad8\u56de\u65cb\u8d8a\u660e\u663e.",
    "\u5c4f\u5e55\u9876\u7aef\u7684\u7ea2\u8272\u4e09\u89d2\u5f62\u8868\u793a\u65d7\u6746\u7684\u4f4d\u7f6e.\u8fd9\u5728\u65d7\u6746\u88ab\u969c\u788d\u7269\u6321\u4f4f\u6216\u8005\u4f60\u60f3\u6253\u5192\u9669\u7403\u7684\u65f6\u5019\u975e\u5e38\u6709\u5e2e\u52a9.",
    "\u6bcf\u4e2a\u7403\u6d1e\u5b8c\u6210\u4e4b\u540e\u4f60\u53ef\u4ee5\u6682\u505c\u6e38\u620f\u5e76\u4fdd\u5b58.\u5982\u679c\u4f60\u60f3\u4f60\u7684\u5206\u6570\u8fdb\u5165\u6392\u884c\u699c\u7684\u8bdd\u4e2d\u9014\u4e0d\u80fd\u4fdd\u5b58\u6216\u8f7d\u5165\u6e38\u620f.",
    "\u6253\u4f4e\u98de\u7403\u548c\u5f00\u7403\u7684\u65f6\u5019\u8bf7\u6ce8\u610f\u4e00\u4e0b\u5de6\u4e0a\u89d2\u7684\u98ce\u5411\u6307\u793a\u5668.\u9ad8\u7403\u4f1a\u88ab\u98ce\u529b\u5e26\u5230\u6240\u6307\u5411\u7684\u65b9\u5411.\u4f60\u5e94\u8be5\u9009\u62e9\u9ad8\u7684\u6216\u4f4e\u7684\u7403\u6746\u6765\u5f25\u8865\u98ce\u7684\u5f71\u54cd.\u5bf9\u5de6\u53f3\u65b9\u5411\u4e0a\u7684\u98ce\u529b,\u7528\u5de6\u53f3\u952e\u6765\u8c03\u6574\u65b9\u5411.",
    "\u5f53\u7403\u63a5\u8fd1\u7403\u6d1e\u533a\u540e,\u6709\u65f6\u5019\u9009\u62e9\u4e2d\u8ddd\u79bb\u76846-\u94c1\u6746\u8f7b\u51fb\u4f1a\u6bd4\u8f83\u597d.\u8fd9\u6837\u53ef\u4ee5\u628a\u7403\u9001\u5165\u7403\u6d1e\u533a\u5e76\u6eda\u52a8\u6700\u8fdc\u7684\u8ddd\u79bb.\u8fd9\u79cd\u64cd\u4f5c\u9700\u8981\u591a\u7ec3\u4e60\uff0c\u624d\u80fd\u5728\u98ce\u5927\u7684\u65f6\u5019\u53d1\u6325\u4f5c\u7528.",
    "\u5e2e\u52a9", "\u63a7\u5236", "\u63d0\u793a", "\u6e38\u620f\u63cf\u8ff0\u548c\u89c4\u5219",
    "\u4e2a\u4eba\u6700\u597d\u6210\u7ee9", "\u4e16\u754c\u7eaa\u5f55", "\u5206\u6570",
    "\u6e38\u620f\u89c4\u5219", "\u6e38\u620f\u5ba4", "\u7ed9\u6e38\u620f\u6253\u5206", "\u4ecb\u7ecd",
    "\u6e38\u620f\u5927\u5385", "\u5b8c\u6210", "\u6700\u5dee", "\u6700\u597d", "\u97f3\u6548", "\u5f00",
    "\u5173", "\u9707\u52a8", "\u5f00", "\u5173", "\u9ec4\u91d1\u9ad8\u5c14\u592b\u9526\u6807\u8d5b\n",
    "\u793a\u4f8b\u53d1\u884c\u5546\u4ee3\u7406\u53d1\u884c\n\u53d1\u884c\u5546\u7f51\u7ad9 http://www.publisher.example\n\u5ba2\u670d\u7535\u8bdd:\n000-00000000\n\u5ba2\u670dEMAIL:\nsupport@publisher.example\n\u5f00\u53d1\u5546:EXAMPLE DEV \u516c\u53f8(C) 2005 Example Dev (C) 1989-2005 Example Studio, Inc.\u7248\u6743\u6240\u6709 \u5728\u6b64\u67e5\u8be2\u6e38\u620f\u4fe1\u606f:\nhttp://www.developer.example",
    "\u9009\u62e9\u7403\u573a", "\u66f4\u6539\u7403\u573a",
    "\u8f7d\u5165\u6210\u529f,\u51c6\u5907\u5f00\u59cb\u6e38\u620f", "\u5236\u4f5c", "\u5355\u4eba\u6e38\u620f",
    "\u591a\u4eba\u6e38\u620f", "\u5f97\u5206", "\u7eaa\u5f55", "\u9009\u9879", "\u9000\u51fa",
    "\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u96be\u5ea6", "\u66f4\u6362\u7403\u573a",
    "\u9ec4\u91d1\u9ad8\u5c14\u592b\u9526\u6807\u8d5b", "\u7ee7\u7eed", "\u4fdd\u5b58\u6e38\u620f",
    "\u4fdd\u5b58\u4e2d...", "\u66f4\u6539\u96be\u5ea6", "\u9009\u62e9\u96be\u5ea6", "\u91cd\u7f6e\u8bb0\u5f55",
    "\u5236\u4f5c", "\u5173\u4e8e",
    "EXAMPLE STUDIO\n\u6e38\u620f\u8bbe\u8ba1:\nPaul Carter\n\u7f8e\u672f\u8bbe\u8ba1:\nNina Brooks\n\u53d1\u5e03\u8005:\nTom Fields\n\u5f00\u53d1\u56e2\u961f\u7a0b\u5e8f\u5458:\nIvan SampleOleg DemoPavel Testov\n\u8bbe\u8ba1\u5458:\nMark HillIvan Sample\n\u89c6\u89c9\u827a\u672f:\nSam StoneBoris Lake\n\u6280\u672f\u6587\u6863:\nAnna Reed\n\u8d28\u91cf\u4fdd\u8bc1 & \u6d4b\u8bd5:\nYuri WoodLena FrostKirill MossDaria ValeRuslan DaleIrina Snow\n\u4ea7\u54c1\u7ecf\u7406:\nClaude Rivers\n\u53d1\u884c:\nPeter Grant",
    "\u5e73\u5747", "\u6e38\u620f", "\u957f\u63a8", "\u6700\u8fdc\u5f00\u7403", "\u6700\u9ad8\u5f97\u5206",
    "\u5e73\u5747\u5f97\u5206", "\u53cc\u8001\u9e70\u7403", "\u6700\u9ad8\u597d\u7403\u6570", "\u5e73\u5c40",
    "\u5728\u5b8c\u6210\u7b2c", "\u5b8c\u6210", "\u6d1e\u540e\u9886\u5148", "\u540d\u5b57", "\u6746",
    "\u5f97\u5206", "\u597d\u7403", "\u6700\u8fdc\u5f00\u7403", "\u62c9\u91cc", "\u5409\u59c6", "\u5b89\u8fea",
    "\u8428\u6c99", "\u7ea6\u7ff0", "\u827e\u4f26", "\u7406\u67e5\u5fb7", "\u7ef4\u514b\u591a",
    "\u4f0a\u83b1\u6069", "\u65af\u79d1\u7279", "\u9000\u51fa", "\u786e\u5b9a", "\u5b8c\u6210", "\u53d6\u6d88",
    "\u6e05\u9664", "\u83dc\u5355", "\u786e\u5b9a", "\u8fd4\u56de", "\u662f", "\u5426", "\u4fe1\u606f",
    "\u6309\u4efb\u610f\u952e\u67e5\u770b\u5b83\u5728\u6e38\u620f\u4e2d\u7684\u4f5c\u7528.", "\u63a7\u5236",
    "\u6325\u6746",
    "\u540e\u6446 = \u62ac\u9ad8\u7403\u6746\u79ef\u84c4\u529b\u91cf,\u4f46\u662f\u62ac\u5230\u6700\u9ad8\u70b9\u540e,\u540e\u6446\u5e45\u5ea6\u51cf\u5c11.",
    "\u5de6\u8f6c", "\u53f3\u8f6c",
    "\u5feb\u6377\u6325\u6746 = \u6309\u4e00\u6b21\u540e\u6446\u7b2c\u4e8c\u6b21\u6325\u6746",
    "\u4fa7\u65cb\u7403 = \u53ea\u6709\u5728\u7403\u6d1e\u533a\u6709\u6548.\u66f4\u9ad8\u578b\u53f7\u7684\u7403\u6746\u53ef\u4ee5\u6709\u8f83\u5f3a\u7684\u4fa7\u65cb.",
    "\u964d\u4f4e\u7403\u6746,\u7f29\u77ed\u6325\u6746\u8ddd\u79bb.", "2",
    "\u62ac\u9ad8\u7403\u6746,\u589e\u52a0\u6325\u6746\u8ddd\u79bb.",
    "\u4ece\u53f3\u5411\u5de6\u7684\u66f2\u7ebf\u7403.", "6",
    "\u4ece\u5de6\u5411\u53f3\u7684\u66f2\u7ebf\u7403.",
    "\u5728\u7403\u6ca1\u5230\u7403\u6d1e\u533a\u7684\u65f6\u5019\u663e\u793a\u659c\u5761.", "3",
    "\u7403\u8fdb\u5165\u7403\u6d1e\u533a\u540e\u663e\u793a\u7403\u6d1e\u4f4d\u7f6e.",
    "\u89c4\u5219\u548c\u63d0\u793a", "\u7403\u6d1e\u4fe1\u606f", "\u7403\u6d1e", "\u8ddd\u79bb",
    "\u603b\u6746", "\u7ed3\u675f", "9\u6d1e", "\u5206\u6570", "\u7403\u6d1e\u8ba1\u5206",
    "\u597d\u7403\u5f97\u5206", "9\u6d1e\u603b\u5206", "\u603b\u8ba1", "\u7403\u6d1e", "\u7403\u6d1e",
    "\u8ddd\u79bb", "\u6807\u51c6\u6746", "\u6746\u6570", "\u5f97\u5206\uff1a", "\u53f3", "\u5de6", "\u4e0a",
    "\u4e0b", "\u603b\u8ba1", "\u7403\u6d1e\u8ba1\u5206", "\u4e09\u8001\u9e70\u7403", "\u597d\u7403",
    "\u51fb\u7403", "\u6c99\u5730\u6551\u7403", "\u63a8\u7403", "\u679c\u5cad\u51fb\u7403",
    "\u82f1\u5c3a\u63a8\u6746", "\u8fde\u63a5", "", "", "", "", "\u5e94\u7528\u91cd\u65b0\u542f\u52a8", ""};
  /**
   * Read by keyPressed in state 6 to pick the next screen; -1 matches none of its cases.
   */
  static int selectedItem = -1;

  /**
   * Makes course n the loaded course, stores it in the record store named course, and reports a
   * failure in a dialog; asking again for the course that is already loaded does nothing.
   */
  final static void loadCourse(int n)
  {
    // Holds what setPaused(true) returned, and the finally block calls setPaused(false) only when
    // that was true.
    boolean held = false;

    try
    {
      if ( (courseData == null) || (loadedIndex != n) )
      {
        // Dropping the old course before reading the new one lets gc reclaim it, so the two are
        // not held in memory at the same time.
        courseData = null;
        System.gc();
        sleep(300);
        // userData is false, so loadFile caches nothing itself; the copy under the name course is
        // written just below.
        byte[] data = loadFile(courseFiles[n], false);
        held = setPaused(true);
        // The result of the write is not checked, so courseData is still set from the data that
        // was read.
        writeRecordStore(data, "course");
        courseData = data;
        loadedIndex = n;
        // Keeps CourseView's course number in step with the data now loaded.
        CourseView.courseIndex = loadedIndex;
      } 
      
    }
    catch (IOException ioe)
    {
      // Prefers the exception's own message and falls back to a generic string when that message
      // is null.
      if (ioe.getMessage() != null)
        showDialog(ioe.getMessage());
      else
        showDialog(Golf.strings[18]);
    }
    finally
    {
      if (held)
        setPaused(false);
    }

    // courseData was cleared before loading, so a failed read or a null result from loadFile
    // leaves it null and reaches this check.
    if (courseData == null)
      showDialog(Golf.strings[18]);
  }

  /**
   * Stores the byte offset of entry item in out[0] and its length in out[1], and returns the
   * length. The header is a skipped word, an entry count, then one offset per entry, all
   * little-endian 16-bit. For example, with a count of 3, offsets 10, 50 and 80 and a 120-byte
   * archive, item 1 gives offset 50 and length 30.
   */
  final static int locateEntry(byte[] archive, int item, int[] out)
  {
    // Stays -1, with out untouched, when item is not below the entry count or the header is cut
    // short.
    int size = -1;

    try
    {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(archive));
      // the first word is skipped, the second holds the number of entries
      int itemCount = readUnsignedShort(dis);
      itemCount = readUnsignedShort(dis);

      if (itemCount > item)
      {
        // Skips the two-byte offsets of the entries before item.
        for (int i = 0; i < item; i++)
        {
          readUnsignedShort(dis);
        }

        out[0] = readUnsignedShort(dis);
        // An entry ends where the next one begins, and the last entry has no next offset, so it
        // runs to the end of the archive; in the example above, item 2 gives offset 80 and length
        // 40.
        int range = itemCount - 1 == item ? archive.length : readUnsignedShort(dis);
        size = range - out[0];
        out[1] = size;
      } 

      dis.close();

      // Every lookup ends with a collection and a sleep, so each loaded entry adds that pause.
      System.gc();
      sleep(300);
    }
    catch (IOException ioe)
    {}

    return size;
  }

  // Expands a block made of a literal prefix followed by runs in which
  // every second byte is the run's shared fill value.
  final static byte[] unpackData(byte[] packed)
  {
    // Null is returned only when the header can't be read; a body that is cut short returns the
    // array filled up to that point.
    byte[] out = null;

    try
    {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(packed));
      // The first little-endian word is the unpacked length, and the second is how many leading
      // bytes are stored as they are.
      out = new byte[readUnsignedShort(dis)];
      int pos = readUnsignedShort(dis);

      for (int i = 0; i < pos; i++)
      {
        out[i] = dis.readByte();
      }

      // Each run is an unsigned count byte and a fill byte, then count bytes that alternate with
      // the fill in the output, so count+2 input bytes give 2*count output bytes; for example,
      // length 6, prefix 2, bytes A B, then count 2, fill F and bytes X Y give A B X F Y F.
      while (pos < out.length)
      {
        int count = dis.readByte();

        // Maps the signed byte to 0 to 255, so a count byte of 0xC8 means 200 rather than -56; a
        // count of 0 adds nothing.
        if (count < 0)
          count += 256;

        byte fill = dis.readByte();

        for (int i = 0; i < count; i++)
        {
          out[pos++] = dis.readByte();
          out[pos++] = fill;
        }
      }

      return out;
    }
    catch (IOException ioe)
    {}

    return out;
  }

  /**
   * Copies one archive entry into its own array; an item past the entry count leaves range at zero
   * and gives an empty array.
   */
  final static byte[] extractBlock(byte[] archive, int item)
  {
    int[] range = new int[2];
    locateEntry(archive, item, range);
    byte[] out = new byte[range[1]];
    System.arraycopy(archive, range[0], out, 0, range[1]);
    return out;
  }

  /**
   * Decodes an entry from the archive bytes using the offset and length from locateEntry, with no
   * intermediate copy in this code.
   */
  final static Image loadImage(byte[] archive, int item)
  {
    int[] range = new int[2];
    locateEntry(archive, item, range);
    return Image.createImage(archive, range[0], range[1]);
  }

  /**
   * Tries three sources in turn: the application jar, then a record store of that name, then
   * downloadFile with Golf.savedName prefixed. Only a result from the last source is written to a
   * record store, and only when userData is true, so later calls find it in the second source. The
   * result can be null when no source yields data.
   */
  final static byte[] loadFile(String name, boolean userData)
    throws IOException
  {
    byte[] out = null;

    try
    {
      // A missing resource throws, and the exception is swallowed here so that the record store is
      // tried next.
      out = readResourceBytes(name);
    }
    catch (IOException ioe)
    {}

    if (out == null)
      out = readRecordStore(name);

    if (out == null)
    {
      // When the wait state 5 is set and GameCanvas is not in state 9, the startup canvas with its
      // wait text is shown during the fetch, and the previous screen is restored afterwards.
      boolean busy = startupCanvas.pendingAction == 5 && GameCanvas.state != 9;

      if (busy)
      {
        switchTo(startupCanvas);
        startupCanvas.refresh();
      }

      out = downloadFile(Golf.savedName + name);

      // writeRecordStore ignores null, so nothing is stored when the fetch returns nothing.
      if (userData)
        writeRecordStore(out, name);

      if (busy)
      {
        switchTo(startupCanvas.previousScreen);
      }
    }

    System.gc();
    return out;
  }

  /**
   * Reads a whole jar resource in 1024-byte chunks; a missing resource raises IOException, which
   * loadFile treats as absent.
   */
  final static byte[] readResourceBytes(String name)
    throws IOException
  {
    InputStream in = Golf.instance.getClass().getResourceAsStream("/" + name);

    if (in == null)
      throw new IOException();

    int actual = 0;
    byte[] chunk = new byte[1024];
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // Stops at the first read that returns 0 or -1.
    while ((actual = in.read(chunk, 0, 1024)) > 0)
    {
      out.write(chunk, 0, actual);
    }

    byte[] result = out.toByteArray();
    in.close();
    out.close();
    return result;
  }

  final static byte[] downloadFile(String filePath)
    throws IOException
  {
    return null;
  }

  /**
   * Returns the record with the highest issued ID, the one writeRecordStore keeps overwriting, or
   * null when the store is missing, empty, or any call fails.
   */
  final static byte[] readRecordStore(String name)
  {
    byte[] data = null;

    try
    {
      // With false, a missing store throws instead of being created, and the catch below turns
      // that into null.
      RecordStore r = RecordStore.openRecordStore(name, false);

      if (r != null)
      {
        if (r.getNumRecords() != 0)
        {
          data = r.getRecord(r.getNextRecordID() - 1);
        } 
        r.closeRecordStore();
      } 
    }
    catch (Exception e) {}

    return data;
  }

  /**
   * Saves data as the single record of the store called name, creating the store if needed, and
   * returns true only when reading the record back gives the same length. Null data returns false
   * without touching any store.
   */
  final static boolean writeRecordStore(byte[] data, String name)
  {
    boolean result = false;

    try
    {
      if (data != null)
      {
        RecordStore r = RecordStore.openRecordStore(name, true);

        if (r.getNumRecords() == 0)
        {
          r.addRecord(data, 0, data.length);
        }
        else
        {
          // Overwrites the newest record ID instead of adding one, so repeated saves keep a single
          // record.
          r.setRecord(r.getNextRecordID() - 1, data, 0, data.length);
        }

        result = r.getRecord(r.getNextRecordID() - 1).length == data.length;
        r.closeRecordStore();

        // When the read-back is short, the whole store is dropped, so readRecordStore later finds
        // nothing instead of a partial copy.
        if (!result)
          RecordStore.deleteRecordStore(name);
      } 
    }
    catch (Exception e) {}

    return result;
  }

  /**
   * Decodes a file of big-endian signed 16-bit values, unlike the little-endian header words
   * elsewhere; an odd trailing byte is ignored because dest holds length / 2 values.
   */
  final static int[] loadShortTable(String name)
    throws IOException
  {
    byte[] src = loadFile(name, false);
    int[] dest = new int[src.length / 2];
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(src));

    for (int i = 0; i < dest.length; i++)
    {
      int j;

      // readChar gives 0 to 65535, and values above 32767 are moved down by 65536, so the bytes FF
      // FE give 65534 and then -2.
      if ((j = dis.readChar()) > Short.MAX_VALUE)
      {
        j -= Character.MAX_VALUE + 1;
      } 
      dest[i] = j;
    } 

    return dest;
  }

  /**
   * Widens each byte with its sign, so 0xFF becomes -1 and values run from -128 to 127.
   */
  final static int[] loadByteTable(String name)
    throws IOException
  {
    byte[] src = loadFile(name, false);
    int[] dest = new int[src.length];

    for (int i = 0; i < dest.length; i++)
    {
      dest[i] = src[i];
    }

    return dest;
  }

  /**
   * Sets the gate that awaitSignal waits on and wakes a waiter; both methods synchronize on this
   * canvas, so the flag and notify share one monitor.
   */
  final synchronized void signal(boolean run)
  {
    signalled = run;
    notify();
  }

  /**
   * Blocks the loader thread while signalled is false; the loop checks again after every wake,
   * including an interrupt, whose exception is dropped.
   */
  final synchronized void awaitSignal()
  {
    while (!signalled)
    {
      try
      {
        wait();
      }
      catch (InterruptedException ie) {}
    } 
  }


  /**
   * The strings must be installed first, because titleText here and every later lookup read
   * Golf.strings.
   */
  StartupCanvas()
  {
    Golf.strings = strings;
    System.out.println("strings have been loaded!");

    GameScreen.initCommands();
    textBaseline = 1;
    GameCanvas.baseDelay = 50;
    headerHeight = GameScreen.titleHeight + 7;
    titleText = Golf.strings[217];
    
    try
    {
      // With userData true, menu.dat is cached in a record store when it has to be fetched; on an
      // IOException menuData stays null.
      menuData = loadFile("menu.dat", true);
    }
    catch (IOException ioe)
    {}

    // Entries 9 and 10 are needed before loading starts, because the splash layout and the
    // progress bar use them.
    titleImage = loadImage(menuData, 9);
    progressBarImage = loadImage(menuData, 10);

    // The four splash images load in order, and an IOException leaves the one that failed, and
    // every one after it, null.
    try
    {
      operatorLogo = Image.createImage("/monternet.png");
      publisherLogo = Image.createImage("/netwalk.png");
      developerLogo = Image.createImage("/infusio.png");
      introImage = Image.createImage("/intro.png");
    }
    catch (IOException ioe) {}

    keypadScreen = new KeypadScreen();
    Golf.loadSounds();
    // -3 is the first splash state that paint draws; startup sets it again when the thread starts.
    pendingAction = -3;
    switchTo(this);
  }

  /**
   * Draws according to pendingAction: 5 and 6 show a wait text over the backdrop, -3, -2 and -1
   * show the three splash logos, 60 shows the intro image alone, and any other state shows the
   * intro image, with the progress bar added in state 2.
   */
  protected final void paint(Graphics g)
  {
    if ((pendingAction == 5) || (pendingAction == 6))
    {
      drawBackdrop(g, true);
      g.setFont(bodyFont);
      // Anchor 17 is HCENTER|TOP, so the text is centred on half the panel width.
      drawShadowedText(Golf.strings[65], panelWidth / 2, centerTextY(titleHeight, screenHeight - titleHeight, bodyFont), g, 17, 16777215, 10910);
    }
    else
    {
      g.setClip(0, 0, screenWidth, screenHeight);

      if (pendingAction == -3)
      {
        fillBox(g, 0, 0, panelWidth, panelHeight, 16777215);
        // Anchor 20 is TOP|LEFT, so x and y give the image's top-left corner.
        g.drawImage(operatorLogo, 0, 0, 20);
      }
      else if (pendingAction == -2)
      {
        // The shift binds after the subtraction, so this is half the free width and centres the
        // logo; a 176-wide panel and a 120-wide logo give 28.
        int dx = panelWidth - publisherLogo.getWidth() >> 1;
        int dy = panelHeight - publisherLogo.getHeight() >> 1;
        fillBox(g, 0, 0, panelWidth, panelHeight, 16777215);
        g.drawImage(publisherLogo, dx, dy, 20);
      }
      else if (pendingAction == -1)
      {
        fillBox(g, 0, 0, panelWidth, panelHeight, 16777215);
        // Centres the logo in the height left above the title image and a 10-pixel margin, then
        // moves it 20 down; a panel 208 high, a title 48 high and a logo 50 high give 150 and y =
        // 70.
        int dy = panelHeight - 10 - titleImage.getHeight();
        g.drawImage(developerLogo, centerX, (dy - developerLogo.getHeight()) / 2 + 20, 17);
      }
      else if (pendingAction == 60)
      {
        fillBox(g, 0, 0, panelWidth, 208, 1179732);
        int dy = panelHeight - 10 - titleImage.getHeight();
        g.drawImage(introImage, centerX, (dy - developerLogo.getHeight()) / 2, 17);
      }
      else
      {
        fillBox(g, 0, 0, screenWidth, 206, 1179732);
        // Centres the intro image in the height above a 17-pixel strip and clamps it to the top
        // when it doesn't fit; a screen 208 high and an image 150 high give 41 / 2 = 20.
        int top = screenHeight - 17 - introImage.getHeight();

        if (top > 0)
        {
          top /= 2;
        }
        else
        {
          top = 0;
        } 
        g.drawImage(introImage, centerX, top, 17);
        
        if (pendingAction == 2)
        {
          drawProgressBar(g);
        }  
      } 

      // Hands over to GameScreen's paint once the splash is drawn.
      super.paint(g);
    } 
  }

  /**
   * Reveals the bar image from the left in proportion to progress, then redraws the image's last 9
   * columns at the fill edge; does nothing until the image has loaded.
   */
  static final void drawProgressBar(Graphics g)
  {
    if (progressBarImage == null)
      return;

    int dw = progressBarImage.getWidth();
    int dh = progressBarImage.getHeight();
    int dx = (screenWidth - dw) / 2;
    int dy = screenHeight - dh - 4;

    if (progress == 100)
    {
      g.drawImage(progressBarImage, dx, dy, 20);
    }
    else
    {
      // Filled width; a 100-pixel image at 40 percent gives 40, drawn by clipping the full image
      // to its first 40 columns.
      int n = dw * progress / 100;
      int sx = 0;
      int sy = 0;
      g.setClip(dx, dy, n, dh);
      g.drawImage(progressBarImage, dx, dy, 20);

      // draw the bar's right end cap just past the filled part
      sx += 5; sx += n;
      sx -= 9;
      g.setClip(dx + sx, dy, 9, dh);
      // The cap window runs from dx+n-4 to dx+n+5, and drawing the image at dx+n+5-dw lines its
      // last 9 columns up with that window; with dw 100 and n 40 the window is 36 to 45 from dx
      // and shows columns 91 to 99.
      g.drawImage(progressBarImage, dx + n + 5 - dw, dy, 20);
    } 
  }

  /**
   * Acts only in state 6, where any key moves on to the screen chosen by selectedItem: 2 and 5 go
   * to the setup form, 3 and 4 to menu screen 17, and other values stay here. In every case the
   * commands are removed and state 5 is set.
   */
  protected final void keyPressed(int code)
  {
    if (pendingAction != 6)
      return;

    switch (selectedItem)
    {
      case 2:
      case 5:
        switchTo(Golf.instance.setupForm);
        break;
      case 3:
      case 4:
        switchTo(MenuScreen.screens[17]);
        break;
    }

    removeCommands();
    contentReady = false;
    pendingAction = 5;
  }

  /**
   * Thread entry: state 5 only clears the commands, state 4 does nothing, and every other state
   * runs the full startup.
   */
  public final void run()
  {
    if (pendingAction == 5)
    {
      removeCommands(); 
      return;
    } 

    if (pendingAction != 4)
      startup();
  }

  /**
   * Shows the splash screens in a fixed order with fixed pauses, loads tables, images and saved
   * state while the progress bar advances, then opens the main menu. Each updateProgress call can
   * block while the canvas is hidden, and it throws once quit has been called. That exception,
   * like any other not caught by name, ends startup without a message, while IOException and
   * RecordStoreException show a load error dialog.
   */
  final void startup()
  {
    try
    {
      // Polls until the canvas is on screen, so the splash sequence does not run while the canvas
      // is hidden.
      while (!isShown())
      {
        sleep(200);
      }
      
      Golf.vibrateEnabled = false;
      pendingAction = -3;
      refresh();
      sleep(1500);

      pendingAction = -2;
      refresh();
      sleep(2500);

      pendingAction = -1;
      refresh();
      sleep(2000);

      pendingAction = 60;
      refresh();
      sleep(500);

      // The progress phase starts here, and the first updateProgress moves state 60 to 2, which
      // adds the bar.
      startTime = System.currentTimeMillis();
      updateProgress(10);
      // The logos are no longer drawn, so their references are dropped before the heavy loading.
      operatorLogo = null;
      publisherLogo = null;
      developerLogo = null;
      
      System.gc();
      MenuScreen.defaultIcon = Image.createImage("/mainmenu_header.png");
      logoImage = loadImage(menuData, 4);
      Golf.instance.buildForm();
      ScoreEntry.initTable();
      // Takes the width of label 204 followed by 5.5, plus 6, but never less than 35; a text width
      // of 30 gives 36 and a width of 20 gives 35.
      CourseView.panelWidth = smallFont.stringWidth(Golf.strings[204] + "5.5") + 6 > 35 ? smallFont.stringWidth(Golf.strings[204] + "5.5") + 6 : 35;
      updateProgress(20);
      // Each table goes through loadFile with userData false, and an IOException from any of them
      // leads to the error dialog below.
      MathUtil.sinTable = loadShortTable("sintable.bin");
      Round.jumpFrames = loadByteTable("exciter_1.bin");
      Round.flipFrames = loadByteTable("exciter_2.bin");
      Round.launchTable = loadByteTable("clubdata.bin");
      Round.idleFrames = loadShortTable("ironclip_1.bin");
      Round.hitFrames = loadShortTable("ironclip_2.bin");
      Round.widthTable = loadShortTable("putterclip.bin");
      Round.speedTable = loadShortTable("clubdistance.bin"); 
      MenuScreen.icons[0] = loadImage(menuData, 1);
      MenuScreen.icons[1] = loadImage(menuData, 2);
      MenuScreen.icons[2] = loadImage(menuData, 3);
      // Last use of the menu archive, so the reference is dropped to let the memory be reclaimed.
      MenuScreen.icons[3] = loadImage(menuData, 0);
      menuData = null;
      gameCanvas = new GameCanvas();
      // Default names for the four slots, which loadGameState replaces with saved ones, so they
      // must be set before that call.
      Round.names[0] = "玩家1";
      Round.names[1] = "pwd";
      Round.names[2] = "玩家2";
      Round.names[3] = "pwd";
      updateProgress(30);
      loadGameState();
      updateProgress(40);
      CourseView.loadTerrainTables();
      updateProgress(50);
      updateProgress(60);
      MenuScreen.screenFor(17);
      updateProgress(70);
      updateProgress(90);

      // Stops before the menu opens if quit was called during the last step.
      if (running)
        throw new Exception();

      pendingAction = 3;
      started = true;
      removeCommands();
      refresh();
      sleep(2000);

      // Opens the menu only while this canvas is still visible or current, so a screen opened in
      // the meantime is left alone.
      if ( (isShown()) || (screenManager.current == this) )
      {
        switchTo(MenuScreen.screens[17]);
      } 
      
      Golf.soundIndex += 1;
      
      // 5 is the state that run and keyPressed treat as finished startup.
      pendingAction = 5;
      introImage = null;
      System.gc();
      return;
    }
    catch (IOException ioe)
    {
      showDialog(Golf.strings[19]); 
      return;
    }
    catch (RecordStoreException rse)
    {
      showDialog(Golf.strings[19]);
      return;
    }
    catch (Exception e) {}
  }

  /**
   * Before setting the bar, waits until 1300 milliseconds have passed since startTime; with 400
   * already gone it sleeps 900, and once 1300 have passed it does not wait. After the redraw it
   * throws if quit was called, then blocks in awaitSignal while the canvas is hidden.
   */
  final void updateProgress(int pct)
    throws Exception
  {
    // keep each loading step on screen for at least 1.3 seconds since start
    long delay = 1300L - (System.currentTimeMillis() - startTime);

    if (delay > 0L)
    {
      sleep((int)delay);
    } 

    // The first call moves from the intro-only state 60 to 2, so paint starts drawing the bar.
    if (pendingAction == 60)
    {
      pendingAction = 2; 
    }

    progress = pct;
    refresh();

    if (running)
      throw new Exception();

    System.gc();
    sleep(100);
    awaitSignal();
  }

  /**
   * Fills s with the frames, hit boxes and ranges for spriteFile, and shares them with any Tower
   * already loaded from the same file through the Tower.table cache. On a cache miss the file is
   * parsed and a new cache entry is appended. A read error returns with s partly filled and
   * nothing cached.
   */
  final static void loadSprite(Tower s, String spriteFile)
  {
    if (Tower.table != null)
    {
      Frames[] list = Tower.table;

      for (int i = 0; i < list.length; i++)
      {
        if (list[i].name.compareTo(spriteFile) == 0)
        {
          s.images = list[i].frames;
          s.hitBoxes = list[i].frameHitBoxes;
          s.markerColor = list[i].markerColor;
          s.range = list[i].range;
          // halfRange and rangeSqr are not stored in the cache, so both are rebuilt from range on
          // every hit.
          s.halfRange = s.range / 2;
          s.rangeSqr = MathUtil.multiply(s.halfRange, s.halfRange);
          s.maxRange = list[i].maxRange;
          return;
        } 
      } 
    } 

    byte[] data = null;

    try
    {
      data = loadFile(spriteFile, true);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      // byte offset into data, needed to create the frame images in place
      int head = 0;
      // readUInt24 reads three two-byte words, which is why head advances by six.
      s.markerColor = readUInt24(dis);
      head += 6;
      s.range = MathUtil.toFixed(readUnsignedShort(dis));
      head += 2;
      s.halfRange = s.range / 2;
      s.rangeSqr = MathUtil.multiply(s.halfRange, s.halfRange);
      s.maxRange = MathUtil.toFixed(readUnsignedShort(dis));
      head += 2;
      // After this count, each frame has a length, that many image bytes, a hit box count, and
      // four words per box, all little-endian 16-bit.
      int frames = readUnsignedShort(dis);
      head += 2;
      s.images = new Image[frames];
      s.hitBoxes = new int[frames][][];

      for (int f = 0; f != frames; f++)
      {
        int len = readUnsignedShort(dis);
        head += 2;
        // The image is built from data at head, and skip then moves the stream past the same
        // bytes, keeping the stream and head in line.
        s.images[f] = Image.createImage(data, head, len);
        dis.skip(len);
        head += len;
        int hbCount = readUnsignedShort(dis);
        head += 2;
        int[][] hbs = new int[hbCount][];

        for (int hb = 0; hb < hbCount; hb++)
        {
          int[] hitBox;
          (hitBox = new int[4])[0] = readUnsignedShort(dis);
          head += 2;
          hitBox[1] = readUnsignedShort(dis);
          head += 2;
          hitBox[2] = readUnsignedShort(dis);
          head += 2;
          hitBox[3] = readUnsignedShort(dis);
          head += 2;
          hbs[hb] = hitBox;
        } 
        s.hitBoxes[f] = hbs;
      } 
    }
    catch (IOException ioe)
    {
      return;
    } 

    // Grows the cache by one entry by copying into a new array; a file already in the cache never
    // reaches this point, because the lookup above returns first.
    Frames[] list = new Frames[Tower.table == null ? 1 : Tower.table.length + 1];

    for (int i = 0; i != list.length - 1; i++)
    {
      list[i] = Tower.table[i];
    } 

    list[list.length - 1] = new Frames();
    list[list.length - 1].name = spriteFile;
    list[list.length - 1].frames = s.images;
    list[list.length - 1].frameHitBoxes = s.hitBoxes;
    list[list.length - 1].markerColor = s.markerColor;
    list[list.length - 1].range = s.range;
    list[list.length - 1].maxRange = s.maxRange;
    Tower.table = list;
  } 

  /**
   * Lets the loader continue once the canvas is visible.
   */
  protected final void showNotify()
  {
    signal(true);
  }

  /**
   * Holds the loader at its next awaitSignal while the canvas is hidden.
   */
  protected final void hideNotify()
  {
    signal(false);
  }

  /**
   * Marks the loader to stop and wakes it if it is waiting in awaitSignal, so it throws at its
   * next running check in updateProgress or startup.
   */
  final void quit()
  {
    running = true;
    signal(true);
  }

  /**
   * Loads the round's images from entries 0 to 13 of game.dat and does nothing when skyTile is
   * already set, which serves as the loaded flag. The menu icon is released first to free memory.
   */
  static final void loadGameData()
    throws IOException
  {
    if (CourseView.skyTile != null)
      return;

    MenuScreen.defaultIcon = null;
    byte[] data = loadFile("game.dat", false);
    CourseView.skyTile = loadImage(data, 12);
    CourseView.horizonEdgeImage = loadImage(data, 5);
    Round.ballImage = loadImage(data, 10);
    Round.slotCursorImage = loadImage(data, 9);
    Round.idleImage = loadImage(data, 6);
    Round.hitImage = loadImage(data, 7);
    Round.bounceImage = loadImage(data, 3);
    Round.flipImage = loadImage(data, 4);
    Round.slotImage = loadImage(data, 1);
    Round.digitImage = loadImage(data, 8);
    Round.markerImage = loadImage(data, 2);
    Round.ballMarker = loadImage(data, 11);
    CourseView.arrowImage = loadImage(data, 13);
    CourseView.spareImage = loadImage(data, 0);

    // The second image set is loaded only when there is more than one player, and idleShadow is its
    // loaded flag. A failure leaves those shadows null without affecting the first set. The return
    // inside the try leaves the whole method.
    if (GameCanvas.players.length > 1)
    {
      try
      {
        if (Round.idleShadow != null)
          return;

        data = loadFile("red.dat", false);
        Round.idleShadow = loadImage(data, 2);
        Round.hitShadow = loadImage(data, 3);
        Round.ballShadow = loadImage(data, 4);
        Round.bounceShadow = loadImage(data, 0);
        Round.flipShadow = loadImage(data, 1);
      }
      catch (Exception e) {}
    } 
  }

  /**
   * Releases every image that loadGameData sets, including the second set, then restores the menu
   * icon from entry 8 of menu.dat, which has to be read again because startup dropped menuData.
   * Errors are printed and leave the icon null.
   */
  static final void unloadGameData()
  {
    CourseView.skyTile = null;
    CourseView.horizonEdgeImage = null;
    Round.ballImage = null;
    Round.slotCursorImage = null;
    Round.idleImage = null;
    Round.hitImage = null;
    Round.bounceImage = null;
    Round.flipImage = null;
    Round.slotImage = null;
    Round.digitImage = null;
    Round.markerImage = null;
    Round.ballMarker = null;
    CourseView.arrowImage = null;
    CourseView.spareImage = null;
    Round.idleShadow = null;
    Round.hitShadow = null;
    Round.ballShadow = null;
    Round.bounceShadow = null;
    Round.flipShadow = null;

    try
    {
      byte[] data = loadFile("menu.dat", true);

      MenuScreen.defaultIcon = loadImage(data, 8);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    } 

    System.gc();
  }

  /**
   * Reads the newest record of Golf.recordStore in the order saveGameState writes it: two flags,
   * four ints, four names, every score entry, three stage stat arrays, then the saved round. A
   * missing or empty store keeps every default, and a record that is cut short keeps what was read
   * before its end.
   */
  static final void loadGameState()
  {
    try
    {
      RecordStore record = Golf.recordStore;

      if (record == null)
        return;

      if (record.getNumRecords() <= 0)
        return;

      byte[] data = null;

      if ((data = record.getRecord(record.getNextRecordID() - 1)) == null)
        throw new RecordStoreException();

      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

      try
      {
        Golf.soundEnabled = dis.readBoolean();
        Golf.vibrateEnabled = dis.readBoolean();
        ScoreEntry.selectedIndex = dis.readInt();
        GameCanvas.currentStage = dis.readInt();
        Golf.soundIndex = dis.readInt();
        CourseView.courseIndex = dis.readInt();

        for (int i = 0; i < 4; i++)
        {
          Round.names[i] = readCharString(dis);
        }

        // A score table that is cut short stops here, and reading then goes on with the stage
        // stats.
        try
        {
          for (int d = 0; d < ScoreEntry.table.length; d++)
          {
            for (int f = 0; f < ScoreEntry.table[d].length; f++)
            {
              for (int i = 0; i < ScoreEntry.table[d][f].length; i++)
              {
                ScoreEntry e;
                (e = ScoreEntry.table[d][f][i]).name = readCharString(dis);
                readIntArray(dis, e.stats);
              }
            }
          }
        }
        catch (IOException ioe) {}

        for (int i = 0; i < 3; i++)
        {
          readIntArray(dis, GameCanvas.stageStats[i]);
        }

        // A first value of 1 marks a saved round; otherwise the save wrote a lone 0 here, and
        // nothing more is read.
        if ((GameCanvas.saveData.stats[0] = dis.readInt()) == 1)
        {
          for (int i = 1; i < 5; i++)
          {
            GameCanvas.saveData.stats[i] = dis.readInt();
          }

          GameCanvas.saveData.position.x = dis.readInt();
          GameCanvas.saveData.position.y = dis.readInt();
          GameCanvas.saveData.position.z = dis.readInt();
          // stats[4] is the number of player records that follow.
          GameCanvas.saveData.parts = new PlayerData[GameCanvas.saveData.stats[4]];

          for (int i = 0; i < GameCanvas.saveData.parts.length; i++)
          {
            PlayerData p = new PlayerData();
            readPlayerRecord(p, dis);
            GameCanvas.saveData.parts[i] = p;
          }
        }
      }
      catch (IOException ioe) {}
    }
    catch (RecordStoreException rse) {}
  }

  /**
   * Serialises settings, names, the score table, stage stats and any saved round into one record
   * of Golf.recordStore, with setPaused(true) held during the write; the field order must match
   * loadGameState exactly.
   */
  static final void saveGameState()
  {
    boolean held = GameScreen.setPaused(true);

    try
    {
      RecordStore record = Golf.recordStore;

      if (record != null)
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeBoolean(Golf.soundEnabled);
        dos.writeBoolean(Golf.vibrateEnabled);
        dos.writeInt(ScoreEntry.selectedIndex);
        dos.writeInt(GameCanvas.currentStage);
        dos.writeInt(Golf.soundIndex);
        dos.writeInt(CourseView.courseIndex);

        for (int i = 0; i < 4; i++)
        {
          writeString(Round.names[i], dos);
        }

        try
        {
          for (int d = 0; d < ScoreEntry.table.length; d++)
          {
            for (int f = 0; f < ScoreEntry.table[d].length; f++)
            {
              for (int i = 0; i < ScoreEntry.table[d][f].length; i++)
              {
                ScoreEntry e;
                writeString((e = ScoreEntry.table[d][f][i]).name, dos);
                writeIntArray(e.stats, dos);
              }
            }
          }
        }
        catch (IOException ioe) {}

        for (int i = 0; i < 3; i++)
        {
          writeIntArray(GameCanvas.stageStats[i], dos);
        }

        if (GameCanvas.saveData.stats[0] == 1)
        {
          // Writes the whole stats array, whose first value is the flag 1.
          writeIntArray(GameCanvas.saveData.stats, dos);
          dos.writeInt(GameCanvas.saveData.position.x);
          dos.writeInt(GameCanvas.saveData.position.y);
          dos.writeInt(GameCanvas.saveData.position.z);

          for (int i = 0; i < GameCanvas.saveData.parts.length; i++)
            writePlayerRecord(GameCanvas.saveData.parts[i], dos);
        }
        else
        {
          dos.writeInt(0);
        }

        byte[] data = baos.toByteArray();

        // Overwrites the newest record so that the store keeps one save.
        if (record.getNumRecords() > 0)
        {
          record.setRecord(record.getNextRecordID() - 1, data, 0, data.length);
        }
        else
        {
          record.addRecord(data, 0, data.length);
        }

        // read the record back to check that it was stored completely
        if (record.getRecord(record.getNextRecordID() - 1).length != data.length)
        {
          // When the read-back is short, the store is deleted by name and an error is shown.
          RecordStore.deleteRecordStore("R");
          showDialog(Golf.strings[221] + " " + Golf.strings[223]); 
        } 
      }
    }
    catch (RecordStoreException rse) {}
    catch (IOException ioe) {}

    if (held)
      setPaused(false);
  }

  // little-endian unsigned 16-bit value
  static final int readUnsignedShort(DataInputStream dis)
    throws IOException
  {
    // The first byte is the low byte and the second the high; each negative byte has 256 added, so
    // the bytes 0x34, 0x12 give 0x1234 = 4660 and FF FF gives 65535.
    int result = 0;
    byte a = dis.readByte();
    byte b = dis.readByte();
    result += b;

    if (b < 0)
    {
      result += 256;
    } 

    result *= 256;
    result += a;

    if (a < 0)
      result += 256;

    return result;
  }

  static final int readUInt24(DataInputStream dis)
    throws IOException
  {
    // Reads three two-byte words and ORs them shifted by 16, 8 and 0, keeping 24 bits; the words
    // 0x12, 0x34 and 0x56 give 0x123456.
    return ((readUnsignedShort(dis) << 16 | readUnsignedShort(dis) << 8 | readUnsignedShort(dis)) & 0xFFFFFF);
  }

  /**
   * A little-endian length, then one char per byte; the cast sign-extends bytes from 0x80 up, so
   * only values 0 to 127 map to the same code.
   */
  static final String readAsciiString(DataInputStream dis)
    throws IOException
  {
    int length = readUnsignedShort(dis);
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < length; i++)
      buf.append((char)dis.readByte());

    return buf.toString();
  }

  /**
   * Counterpart of writeString: a big-endian int length, then that many UTF-16 chars.
   */
  static final String readCharString(DataInputStream dis)
    throws IOException
  {
    int len = dis.readInt();
    char[] chars = new char[len];

    for (int i = 0; i < len; i++)
      chars[i] = dis.readChar();

    return new String(chars);
  }

  /**
   * Writes the length as an int and then each char, which readCharString reads back.
   */
  static final void writeString(String s, DataOutputStream dos)
    throws IOException
  {
    int len = s.length();
    dos.writeInt(len);

    for (int i = 0; i < len; i++)
      dos.writeChar(s.charAt(i));
  }

  /**
   * Writes exactly a.length ints with no count, so the reader must pass an array of the same
   * length.
   */
  static final void writeIntArray(int[] a, DataOutputStream dos)
    throws IOException
  {
    for (int i = 0; i < a.length; i++)
      dos.writeInt(a[i]);
  }

  /**
   * The length of a decides how many ints are read.
   */
  static final void readIntArray(DataInputStream dis, int[] a)
    throws IOException
  {
    for (int i = 0; i < a.length; i++)
      a[i] = dis.readInt();
  }

  /**
   * Field order here must match readPlayerRecord.
   */
  static final void writePlayerRecord(PlayerData p, DataOutputStream dos)
    throws IOException
  {
    writeString(p.nameText, dos);
    writeString(p.tag, dos);
    writeIntArray(p.values, dos);
    writeIntArray(p.counters, dos);
  }

  static final void readPlayerRecord(PlayerData p, DataInputStream dis)
    throws IOException
  {
    p.nameText = readCharString(dis);
    p.tag = readCharString(dis);
    readIntArray(dis, p.values);
    readIntArray(dis, p.counters);
  }

  /**
   * Reads x and z as little-endian words, converts both with toFixed, and sets y to 0.
   */
  static final void readEntry(Vec3 v, DataInputStream dis)
    throws IOException
  {
    v.x = MathUtil.toFixed(readUnsignedShort(dis));
    v.y = 0;
    v.z = MathUtil.toFixed(readUnsignedShort(dis));
  }

  /**
   * A count word, then that many entries; a count of 0 returns null instead of an empty array.
   */
  static final Vec3[] readEntries(DataInputStream dis)
    throws IOException
  {
    Vec3[] list = null;
    int listCount = readUnsignedShort(dis);

    if (listCount <= 0)
      return list;

    list = new Vec3[listCount];

    for (int i = 0; i < listCount; i++)
    {
      list[i] = new Vec3();
      readEntry(list[i], dis);
    }

    return list;
  }

}
