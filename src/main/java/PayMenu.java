/*
 * Runs a paid-item menu: it loads pay points from a text resource, shows each point's fee prompt
 * on scrollable pages, and buys the item by sending one or more SMS messages. The constructor
 * loads the table once through loadConfig. selectItem picks a row, and paint draws the current
 * page every frame. After the player confirms in handleKey, paint advances a tick counter that
 * starts a worker thread running run and sendSms. The static arrays are indexed by selectedIndex,
 * and smsCounts keeps how many messages each point still needs; at zero grantReward applies the
 * effect, while a failed send or the back key goes through cancelPurchase.
 */
import java.util.Vector;

import sms.pay.core.SmsHelper;

public final class PayMenu implements Runnable
{
  private SmsHelper smsHelper;
  private static GameCanvas2 game;
  private int payMode;
  private static String operatorCode;
  /**
   * Also parsed with Integer.parseInt for requestSms in pay mode 1, so it must stay numeric.
   */
  private static String channelId = "83";
   private static String serviceId = "142";
  private static String productCode = "Z600";
  private static String deviceId;
  private static String subscriberId;
  private static String networkCode;
  private static String countryCode;
  private static String appVersion;
  private static String feeCode;
  private static String indexText;
  private static String destAddress;
  /**
   * False only while the worker thread is sending; paint holds tickCount at 6 until run sets it
   * back to true.
   */
  private static boolean sendFinished = true;
  private Thread worker = null;
  private static byte[] feeTypes;
  /**
   * Messages still to send per pay point; it starts at fees divided by unitPrices and drops by one
   * after each successful send.
   */
  static byte[] smsCounts;
private static String[] itemNames;
  private static String[] promptTexts;
  private static byte[] fees;
  private static byte[] unitPrices;
  private static String[] smsBodies;
  private static String[] smsAddresses;
  /**
   * Nonzero means smsCounts is refilled after the reward, so the point can be bought again.
   */
  private static byte[] resetFlags;
  /**
   * When true, confirming and the confirm label are only offered on the last page of the prompt.
   */
  private static boolean confirmOnLastPage;
  private static boolean showFeeNotice;
  /**
   * Frames since confirmation: 5 starts the send, below 20 shows the waiting text, and 40 settles
   * the outcome.
   */
  private int tickCount;
  private static int selectedIndex;
  private boolean confirming;
  private int pageCount;
  private int pageIndex;
  private static boolean sendSuccess = true;
  /**
   * Page layout used by paint: 15 lines per page, each wrapped at 11 characters.
   */
  private int linesPerPage = 15;
  private int charsPerLine = 11;
  static boolean sessionActive = true;

  public PayMenu(GameCanvas2 canvas)
  {
    game = canvas;
    smsHelper = new SmsHelper(GameMIDlet.instance);
    payMode = SmsHelper.getPayMode();
    loadConfig();
    return;
  }

  private void loadConfig()
  {
  
	    // the first two lines hold flags, every further line is one pay point
	    String lines = SceneLoader.readTextResource("/payPoint.txt");
	    // Numeric fields go through Byte.parseByte, so each must lie in -128..127 or a
	    // NumberFormatException is thrown.
	    String[] args = ScriptRunner.splitArgs(lines, "\n");
	    confirmOnLastPage = ScriptRunner.splitArgs(args[0], "=")[1].equals("true");
	    showFeeNotice = ScriptRunner.splitArgs(args[1], "=")[1].equals("true");
	    // Two header lines are skipped; a file with only the flag lines yields empty arrays.
	    int count = args.length - 2;
	    smsCounts = new byte[count];
	    unitPrices = new byte[count];
	    smsBodies = new String[count];
	    smsAddresses = new String[count];
	    feeTypes = new byte[count];
	    fees = new byte[count];
	    resetFlags = new byte[count];
	    itemNames = new String[count];
	    promptTexts = new String[count];
	    for (int i = 0; i < count; i++)
	    {
	      // Fields in order: unit price, body, address, fee type, fee, reset flag, item name, and
	      // prompt prefix at index 7.
	      String[] fields = ScriptRunner.splitArgs(args[i + 2], "#");
	      unitPrices[i] = Byte.parseByte(fields[0]);
	      smsBodies[i] = fields[1];
	      smsAddresses[i] = fields[2];
	      feeTypes[i] = Byte.parseByte(fields[3]);
	      fees[i] = Byte.parseByte(fields[4]);
	      resetFlags[i] = Byte.parseByte(fields[5]);
	      itemNames[i] = fields[6];
	      // Integer division, e.g. fee 6 at unit price 2 gives 3 messages, and fee 5 at 2 gives 2.
	      smsCounts[i] = (byte) (fees[i] / unitPrices[i]);
	      String[] info;
	      // Mode 0 rebuilds each body and address from device data, mode 1 asks SmsHelper for
	      // them, and any other mode keeps the values from the file.
	      switch (payMode) {
	      case 0:
		      // Picks the code placed in the message body; unlisted fee types fall to default, and
		      // its place among the cases does not change matching.
		      switch (feeTypes[i])
		      {
		      case 20:
		        feeCode = "11";
		        break;
		      case 80:
		        feeCode = "10";
		        break;
		      case 0:
		        feeCode = "13";
		        break;
		      case 1:
		        feeCode = "14";
		        break;
		      case 2:
		        feeCode = "02";
		        break;
		      default:
		        feeCode = "17";
		        break;
		      case 3:
		        feeCode = "09";
		        break;
		      case 4:
		    	feeCode = "10";
		        break;
		      case 5:
		        feeCode = "15";
		        break;
		      case 6:
		        feeCode = "06";
		        break;
		      case 30:
		        feeCode = "04";
		        break;
		      case 82:
		        feeCode = "10";
		        break;
		      case 10:
		      case 11:
		        feeCode = "01";
		        break;
		      }
		      operatorCode = (info = SmsHelper.getOperatorInfo(2))[0];
		      destAddress = info[1];
		      deviceId = SmsHelper.getDeviceId();
		      subscriberId = SmsHelper.getSubscriberId();
		      networkCode = SmsHelper.getNetworkCode();
		      countryCode = SmsHelper.getCountryCode();
		      appVersion = SmsHelper.getAppVersion();
		      // Pads the index to two digits, e.g. 7 becomes "07" while 12 stays "12".
		      if (i < 10)
		        indexText = "0" + Integer.toString(i);
		      else
		        indexText = Integer.toString(i);
		      smsAddresses[i] = destAddress;
		      // Space-separated fields that begin with the operator code and end with productCode
		      // a second time.
		      this.smsBodies[i] = (operatorCode + " " + channelId + " " + serviceId + " " + productCode + " " + deviceId + " " + subscriberId + " " + networkCode + " " + countryCode + " " + appVersion + " " + feeCode + " " + indexText + " " + productCode);
		      break;
	      case 1:
	    	  // Mode 1 sends the whole fee in a single message, so the unit price becomes the fee
	    	  // and the count is 1.
	    	  unitPrices[i] = fees[i];
	          smsCounts[i] = 1;
	          int smsType;
	          switch (feeTypes[i])
	          {
	            case 6:
	              smsType = 4;
	              break;
	            case 5:
	              smsType = 1;
	              break;
	            case 10:
	              smsType = 2;
	              break;
	            default:
	              smsType = 3;
	          }
	          // A null reply leaves the address empty, which sendSms then reports as a failed
	          // send.
	          if ((info = smsHelper.requestSms(smsType, Integer.parseInt(channelId))) == null)
	          {
	            smsBodies[i] = "";
	            smsAddresses[i] = "";
	          }
	          else
	          {
	            smsBodies[i] = info[0];
	            smsAddresses[i] = info[1];
	          }
	          break;
	      }
	      // The prompt states the fee, the number of messages and the per-message price, and asks
	      // whether to send.
	      String prompt = "需支付信息费" + fees[i] + "元，需发送" + smsCounts[i] + "条短信，" + unitPrices[i] + "元/条（不含通信费），是否发送？";
	      if (showFeeNotice)
	      {
	        promptTexts[i] = (fields[7] + prompt);
	      }
	      else
	      {
	        promptTexts[i] = (fields[7] + prompt);
	      }
    }
    return;
  }

  public final void selectItem(int index)
  {
    // With -1 the item and game mode stay as they are and only the paging and confirmation state
    // is reset, which is how the next message of a partial purchase is offered.
    if (index != -1)
    {
      GameCanvas.setMode((byte) 58);
      selectedIndex = index;
    }
    resetState();
    return;
  }

  private void resetState()
  {
    confirming = false;
    pageCount = 0;
    pageIndex = 0;
    tickCount = 0;
    return;
  }

  public final void paint(int originX, int originY)
  {
    GameAssets.addRectEntry((byte) 1, originX, originY, 240, 320, true, 20, 0, 0);
    GameCanvas.drawHeader();
    String text = promptTexts[selectedIndex];
    // True while the count still equals the total, meaning none of this point's messages has gone
    // out yet; otherwise the text is rebuilt to report progress.
    boolean allSent = smsCounts[selectedIndex] == fees[selectedIndex] / unitPrices[selectedIndex];
    if (!allSent)
    {
      int totalSms = fees[selectedIndex] / unitPrices[selectedIndex];
      // E.g. fee 6, unit price 2 and one message left: total 3, sent 2, asks to send message 3.
      text = "您选择[" + itemNames[selectedIndex] + "]功能，需支付信息费" + fees[selectedIndex] + "元，需发送" + totalSms + "条短信, " + unitPrices[selectedIndex] + "元/条（不含通信费）。您已经发送了" + (totalSms - smsCounts[selectedIndex]) + "条短信，是否继续发送第" + (totalSms - smsCounts[selectedIndex] + 1) + "条？";
    }
    String[] lines = GameCanvas.splitLines(text, charsPerLine);
    // Rounds up: 16 lines give 15/15+1 = 2 pages, and an empty list still gives 1 page.
    pageCount = (lines.length - 1) / linesPerPage + 1;
    if ((pageIndex >= pageCount) || (pageIndex < 0))
      pageIndex = ((pageIndex + pageCount) % pageCount);
    int start = pageIndex * linesPerPage;
    for (int i = 0; (i < linesPerPage) && (start + i < lines.length); i++)
       GameAssets.addTextEntry((byte) 4, lines[(start + i)], originX + 120, originY + 40 + i * 19, 17, 16775337, 10);
    // Arrows appear only when an earlier or later page exists, and their colour changes every
    // third tick.
    if (pageIndex != 0)
      GameAssets.addTextEntry((byte) 4, "<<", originX + 120 - 1, originY + 320 - 1, 40, GameCanvas.tick % 3 == 0 ? 16777215 : 16711680, 10);
    if (pageIndex != pageCount - 1)
      GameAssets.addTextEntry((byte) 4, ">>", originX + 120 + 1, originY + 320 - 1, 36, GameCanvas.tick % 3 == 0 ? 16777215 : 16711680, 10);
    if (confirming)
    {
      // Three nested rectangles draw the bordered status box of the confirmation.
      GameAssets.addRectEntry((byte) 1, originX + 120 - 60, originY + 160 - 10, 124, 28, true, 20, 0, 1150);
      GameAssets.addRectEntry((byte) 1, originX + 120 - 60 + 1, originY + 160 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
      GameAssets.addRectEntry((byte) 1, originX + 120 - 60 + 2, originY + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);
      // the message is sent on a worker thread; tick 6 holds until it has finished
      if (tickCount == 5)
            {
              // Cleared before the thread starts so that the loop in run executes.
              sendFinished = false;
              worker = new Thread(this);
              worker.start();
              try
              {
                GameMIDlet.instance.lock.wait();
              }
              catch (Exception error)
              {
                error.printStackTrace();
              }
              tickCount++;
            }
          else if ((tickCount != 6) || (sendFinished))
            tickCount++;
      if (tickCount < 20)
              GameAssets.addTextEntry((byte) 4, "请稍候", originX + 120, originY + 160 - 10 + 2, 17, 16777215, 1200);
      else
        GameAssets.addTextEntry((byte) 4, sendSuccess ? "发送成功" : "发送失败", originX + 120, originY + 160 - 10 + 2, 17, 16777215, 1200);
      // At tick 40 a success uses up one message: at zero the reward is given, otherwise
      // selectItem(-1) returns to the prompt for the next message.
      if (tickCount >= 40)
      {
        if (sendSuccess)
        {
          smsCounts[selectedIndex]--;
          if (smsCounts[selectedIndex] <= 0)
            grantReward();
          else
          {
            selectItem(-1);
            tickCount = 0;
          }
          // Progress is saved after every successful message, so a partial purchase survives a
          // restart.
          GameCanvas.saveSmsRecord();
         }
        else
          cancelPurchase();
        resetState();
      }
    }
    // Shown under the same rule that lets the confirm key start sending in handleKey.
    if ((!confirmOnLastPage) || (pageIndex == pageCount - 1))
      GameAssets.addTextEntry((byte) 4, "确定", originX + 2, originY + 320 - 2, 36, 16775337, 500);
    GameAssets.addTextEntry((byte) 4, "返回", originX + 240 - 2, originY + 320 - 2, 40, 16775337, 500);
    return;
  }

  public final void handleKey(int key)
  {
    // Keys are ignored while the confirmation runs so the send sequence always reaches tick 40.
    if (confirming)
      return;
    switch (key)
    {
    case -4:
    case 54:
      if (pageIndex < pageCount - 1)
        pageIndex += 1;
      break;
    case -6:
      if ((!confirmOnLastPage) || (pageIndex == pageCount - 1))
      {
        // Returning here keeps the key from falling through to the later cases.
        confirming = true;
        return;
      }
      break;
    case -3:
    case 52:
      if (pageIndex > 0)
        pageIndex -= 1;
      break;
    case -7:
      cancelPurchase();
    }
    return;
  }

  public final void run()
  {
    // Runs one pass per start, since sendFinished is set true at the end of it.
    while (!sendFinished)
    {
      sendSms();
      try
      {
        GameMIDlet.instance.lock.notifyAll();
      }
      catch (Exception error)
      {
        error.printStackTrace();
      }
      sendFinished = true;
    }
    return;
  }

  private static boolean sendSms()
  {
	    // An empty address counts as a failure without opening a connection.
	    if (smsAddresses[selectedIndex].trim().equals(""))
	    {
	      sendSuccess = false;
	      return false;
	    } else
	    sendSuccess = true;
	    try
	    {
	    	javax.wireless.messaging.MessageConnection sender;
	      javax.wireless.messaging.TextMessage message  = 
	        (javax.wireless.messaging.TextMessage) (sender = 
	          (javax.wireless.messaging.MessageConnection) javax.microedition.io.Connector.open("sms://" + smsAddresses[selectedIndex])).newMessage("text");
	      message.setAddress("sms://" + smsAddresses[selectedIndex]);
	      message.setPayloadText(smsBodies[selectedIndex]);
	      sender.send(message);
	    } catch (Exception error) { 
	      sendSuccess = false;
	      error.printStackTrace();
	      System.out.println("message null");
	    }
	    return sendSuccess;
	  }

  /**
   * Applies the effect chosen by the fee type, then refills the count if the point is reusable,
   * resumes music and saves the SMS record.
   */
  private void grantReward()
  {
    int i;
      switch (feeTypes[selectedIndex])
      {
	    case 2:
		      GameCanvas.showDialog(new String[]
			        {
			          "全体复活"
			        });
			      for (i = 0; i < BattleScene.fighters.length; i++)
			      {
			        // Every fighter is restored to full health and reset to action 0, while living
			        // enemies have their damage set to 1.
			        BattleScene.fighters[i].health = BattleScene.fighters[i].maxHealth;
			        BattleScene.fighters[i].recoil = 0;
			        BattleScene.fighters[i].setAction((byte) 0);
			      }
			      for (i = 0; i < BattleScene.enemies.length; i++)
			        if (BattleScene.enemies[i].health > 0)
			        {
			          BattleScene.enemies[i].damage = 1;
			          BattleScene.enemies[i].projectileDamage = 1;
			        }
			      for (i = 0; i < GameCanvas.party.length; i++)
			      {
			        // A party slot of -1 is empty and skipped.
			        if (GameCanvas.party[i] == -1)
			          continue;
			        GameCanvas2.heroes[GameCanvas.party[i]].rank += 1;
			        // Rank is capped at 80 before level and stats are recomputed from it.
			        if (GameCanvas2.heroes[GameCanvas.party[i]].rank >= 80)
			        	GameCanvas2.heroes[GameCanvas.party[i]].rank = 80;
			        GameCanvas2.heroes[GameCanvas.party[i]].setLevel(GameCanvas2.heroes[GameCanvas.party[i]].rank);
			        GameCanvas2.heroes[GameCanvas.party[i]].recalculateStats();
			        GameCanvas2.heroes[GameCanvas.party[i]].health = GameCanvas2.heroes[GameCanvas.party[i]].maxHealth;
			      }
			      BattleScene.state = 1;
			      GameCanvas.setMode((byte) 19);
	    break;
     case 80:
      GameCanvas.setMode((byte) 19);
      GameCanvas2.money += 2000;
      GameCanvas.showDialog(new String[]
        {
          "获得2000两,请尽快存档"
        });
      BattleScene.instance.setState((byte) 16);
      for (int j = 0; j < BattleScene.fighters.length; j++)
        if (BattleScene.fighters[j].health > 0)
          BattleScene.fighters[j].setAction((byte) 0);
      for (int j = 0; j < BattleScene.enemies.length; j++)
        if (BattleScene.enemies[j].health > 0)
          BattleScene.enemies[j].setAction((byte) 0);
              break;
      case 10:
        GameCanvas.showDialog(new String[]
        {
          "后续游戏开启！"
        });
        GameCanvas.setMode((byte) 7);
        break;
        case 4:
                GameCanvas.showDialog(new String[]
                  {
                    "不遇敌开启,0键开关不遇敌"
                  });
              // Sets the first npc's speed and turns on MapActor.powerMode after the dialog is
              // shown.
              MapActor npc = GameCanvas2.npcs[0];
              npc.moveSpeed = 2;
              npc.moveSpeedNext = 2;
              GameCanvas.setMode((byte) 7);
              MapActor.powerMode = true;
              GameCanvas2.npcs[0].setAnimState(47);
          break;    
        case 5:
          for (i = 0; i < GameCanvas.party.length; i++)
          {
            if (GameCanvas.party[i] == -1)
              continue;
            GameCanvas2.heroes[GameCanvas.party[i]].rank += 3;
            if (GameCanvas2.heroes[GameCanvas.party[i]].rank >= 80)
            	GameCanvas2.heroes[GameCanvas.party[i]].rank = 80;
            GameCanvas2.heroes[GameCanvas.party[i]].setLevel(GameCanvas2.heroes[GameCanvas.party[i]].rank);
            GameCanvas2.heroes[GameCanvas.party[i]].recalculateStats();
            GameCanvas2.heroes[GameCanvas.party[i]].health = GameCanvas2.heroes[GameCanvas.party[i]].maxHealth;
          }
          GameCanvas.showDialog(new String[]
            {
              "等级提升,请尽快存档"
            });
         // Adds five bag entries whose third byte runs from 37 to 41.
         for(int t=0;t<5;t++) GameCanvas2.addEntry(new byte[]{(byte) 5, (byte) 1,(byte) (t+37)}, GameCanvas2.bagSlots);
          GameCanvas.setMode((byte) 46);
          break;
       case 6:
            GameCanvas2.money += 5000;
            GameCanvas.showDialog(new String[]
              {
                "获得5000两,请尽快存档"
              });
            GameCanvas.setMode(GameCanvas.previousMode);
          break;
         
      }
    // Refills the count, e.g. fee 6 at 2 per message gives 3 again.
    if (resetFlags[selectedIndex] != 0)
      smsCounts[selectedIndex] = (byte) (fees[selectedIndex] / unitPrices[selectedIndex]);
    MusicPlayer.resumeTrack();
  
    GameCanvas.saveSmsRecord();
    return;
  }

  private static void cancelPurchase()
  {
    // Each fee type returns to its own game mode; unlisted types leave the mode unchanged, and
    // music resumes in every case.
    switch (feeTypes[selectedIndex])
    {
    case 4:
      GameCanvas.setMode((byte) 46);
      break;
    case 5:
      GameCanvas.setMode((byte) 46);
      break;
    case 2:
      GameCanvas.setMode((byte) 14);
      break;
    case 80:
      GameCanvas.setMode((byte) 19);
      break;
    case 20:
      GameCanvas.setMode((byte) 7);
      break;
    case 10:
    {
      // Fee type 10 loads save slot 0 and resets the battle and effect lists before returning to
      // the scene.
      GameCanvas.instance.loadGame(0, false);
      sessionActive = false;
      GameCanvas2.inBattle = false;
      BattleScene.effects = null;
      BattleScene.effects = new Vector();
      BattleScene.enemyEffects = null;
      BattleScene.enemyEffects = new Vector();
      EffectRenderer.effects = null;
      EffectRenderer.effects = new Vector();
      GameCanvas2.nextScene = 67;
      GameCanvas.setMode((byte) 14);
      GameCanvas2.party = new byte[GameCanvas2.formation.length];
      GameCanvas2.party = GameCanvas2.formation;
      ScriptRunner.syncTeam();
      GameCanvas2.sceneRequested = true;
      // Every scratch value except indexes 1 and 2 is reset to zero.
      for (int i = 0; i < SceneLoader.scratch.length; i++)
        if ((i != 1) && (i != 2))
          SceneLoader.scratch[i] = 0;
      break;
    }
      case 6:
          GameCanvas.setMode(GameCanvas.previousMode);
        break;
    }
    MusicPlayer.resumeTrack();
    return;
  }
}
