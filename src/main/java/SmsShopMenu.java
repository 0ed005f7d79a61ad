/*
 * Runs the in-game SMS shop. open() saves the caller's input state and selects a menu, and
 * keyPressed moves the cursor and steps purchaseState. update() advances purchaseState each frame:
 * it calls sendSms, counts multi-message purchases in mapScreen.bagLimits, grants the reward and
 * saves. paint() draws the list, the description and the message for the current state, and
 * closeMenu restores what open saved. sendSms builds its text from phone data read once by
 * initPhoneData, in a form chosen by shopStage.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsShopMenu 
{
	
	public MessageConnection connection;
	private static SmsShopMenu instance;
	private GameEngine game;
	private String imsi;
	private String operatorCode;
	private String replyCode;
	private String replyAddress;
	private int shopStage;
	private String channelCode;
	private String areaCode;
	private String serialNumber;
	private String modelCode;
	private String deviceCode;
	private String regionCode;
	private String brandCode;
	/**
	 * Indexed by the option number passed to sendSms as type.
	 */
	private String itemCodes[] = {"06", "06", "13", "11", "02", "01"};
	/**
	 * update always passes sub 0, so option n sends sub-code "0(n+1)", which in stage 1 also
	 * selects the reply slot.
	 */
	public String itemSubCodes[][] =
	{
			{ "01"},
			{ "02"},
			{ "03"},
			{ "04"},
			{ "05"},
			{ "06"}
	};
	private String productCode;
	private GameMain phoneInfo;
	/**
	 * Row 0 holds menu titles; rows 1 to 6 hold a name and a description for options 0 to 5, so
	 * option n uses row n+1.
	 */
	private String itemText[][] = 
	{
			{ "短信商城"},
			{ "购买200000金", "有钱使得鬼推磨，无钱寸步也难行！一次性投资更超值，现在只需发送2条短信#7（2元/条，共计4元，不含通信费）#0立刻拥有200000金以及价值4000金的灵丹妙药。"},
			{ "购买50000金", "有钱使得鬼推磨，无钱寸步也难行！出门冒险没钱怎么行，现在只需发送1条短信#7（2元/条，共计2元，不含通信费）#0立刻拥有50000金以及价值1500金的灵丹妙药。"},
			{ "双倍经验", "感觉到打怪力不从心吗？现在只需发送1条短信#7（2元/条，共计2元，不含通信费）#0，即可战斗时获取双倍经验，让战斗更加轻松自如！"},
			{ "等级上限", "当前人物的等级上限为30级，只需发送1条短信#7（2元/条，共计2元，不含通信费）#0，开启所有人物的等级上限至60级！"},
			{ "战斗复活", "胜败乃兵家常事！只需发送1条短信#7（2元/条，共计2元，不含通信费）#0，马上原地复活并赠送50000金币以及保驾灵药，让战斗有如神助！"},
			{ "正版验证", "只需发送1条短信#7（2元/条，共计2元，不含通信费）#0一次性永久开启后续所有游戏内容，并赠送10000金，继续体验这段曲折宏大的幻想纪元。"}
	};
	/**
	 * One row per menu type: entry 0 is a title index into itemText[0], or -1 for a single fixed
	 * item, and the rest are itemText rows. Example: type 1 is {-1, 4}, a fixed item showing row
	 * 4, which is option 3.
	 */
	private byte itemTable[][] = 
	{
			{0, 1, 2, 3},
			{-1, 4},
			{-1, 5},
			{-1, 6},
			{-1, 3},
	};
	/**
	 * cursor[0] is the selected entry and cursor[1] the first visible row.
	 */
	private byte cursor[] = new byte[2];
	public String pendingMessage;
	public String recipientNumber;
	private boolean isFixedItem;
	private StringBuffer[] itemLines;
	private byte currentItem;
	private int savedInputState;
	private byte savedMapMode;
	private byte currentOption;
	private byte visibleRows;
	/**
	 * -1 browsing, 0 confirming, 1 and 2 sending, 3 failed, 4 to 14 a success countdown, 15 reward
	 * and save, 16 waiting for a soft key, 23 closing; 24 to 33 count up to 34 while painted.
	 */
	private byte purchaseState = (byte)-1;
	/**
	 * Per option: column 1 is how many messages are needed, and column 2 is the bagLimits slot
	 * that counts sent messages, or -1 when there is none. Example: option 0 needs 2, counted in
	 * bagLimits[1].
	 */
	private byte priceTable[][] = 
	{
			{1, 2, 1},
			{1, 1, (byte)-1},
			{1, 1, (byte)-1},
			{1, 1, 2},
			{0, 1, (byte)-1},
			{1, 1, 3}
	};

	
	/**
	 * Errors while reading phone data are only printed, so the shop still exists with those fields
	 * left null.
	 */
	public SmsShopMenu(GameEngine game) 
	{
		this.game = game;
		instance = this;
		
		try 
		{
			phoneInfo = new GameMain(GameEngine.game.midlet);
			initPhoneData();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The result of readPair(1) is discarded; pair 2 supplies the IMSI and the number the stage-0
	 * message goes to. shopStage is read only after save().
	 */
	public final void initPhoneData() 
	{
		phoneInfo.readPair(1);
		String[] pair = phoneInfo.readPair(2);
		imsi = pair[0];
		operatorCode = pair[1];
		channelCode = "58";
		areaCode = "064";
		serialNumber = phoneInfo.readSerial();
		modelCode = phoneInfo.readModel();
		deviceCode = phoneInfo.readDevice();
		regionCode = phoneInfo.readRegion();
		brandCode = phoneInfo.readBrand();
		productCode = "Z600";
		phoneInfo.save();
		shopStage = phoneInfo.readShopStage();
	}
	
	
	/**
	 * game is used only on the first call, when the instance is created.
	 */
	public final static SmsShopMenu getInstance(GameEngine game) 
	{
		if(instance == null)
			instance = new SmsShopMenu(game);
		
		return instance;
	}
	
	
	/**
	 * Returns false if building the text throws, or if opening the connection or creating the
	 * message fails; in the second case a connection that was opened is closed. Any shopStage or
	 * action other than those handled reuses the previous recipient and text.
	 */
	public final boolean sendSms(int action, int type, int sub) 
	{
		try 
		{
			connection = null;
			
			if (shopStage == 0) 
			{
				if (action == 0) 
				{
					Object object = null;
					String string = imsi;
					recipientNumber = operatorCode;
					// Space-separated fields ending with the option's item code, its sub-code and
					// the product code, addressed to operatorCode.
					pendingMessage = new StringBuffer().append(string).append(" ").append(channelCode).append(" ").append(areaCode).append(" ").append(productCode).append(" ").append(serialNumber).append(" ").append(modelCode).append(" ").append(deviceCode).append(" ").append(regionCode).append(" ").append(brandCode).append(" ").append(itemCodes[type]).append(" ").append(itemSubCodes[type][sub]).append(" ").append(productCode).toString();
				}
			} 
			else if (shopStage == 1) 
			{
				if (action == 0) 
				{
					int typeIndices[] = {4, 1, 2, 3};
					int type2 = 0;
					// Sub-codes 01 and 02 give 0, 03 gives 2, 04 and 05 give 3, and 06 gives 1.
					// Through typeIndices, "04" therefore reads readPairAt(3, 58).
					if (!itemSubCodes[type][sub].equals("01") && !itemSubCodes[type][sub].equals("02")) 
					{
						if (itemSubCodes[type][sub].equals("03")) 
							type2 = 2;
						else if (itemSubCodes[type][sub].equals("04")) 
							type2 = 3;
						else if (itemSubCodes[type][sub].equals("05")) 
							type2 = 3;
						else if (itemSubCodes[type][sub].equals("06")) 
							type2 = 1;
					} 
					else 
						type2 = 0;
					
					String[] reply = phoneInfo.readPairAt(typeIndices[type2], 58);
					replyCode = reply[0];
					replyAddress = reply[1];
					recipientNumber = replyAddress;
					pendingMessage = replyCode;
				}
			}
		} 
		catch(Exception e) 
		{
			return false;
		}
		
		try 
		{
			String address = new StringBuffer().append("sms://").append(recipientNumber).toString();
			connection = (MessageConnection)Connector.open(address);
			TextMessage message = (TextMessage)connection.newMessage("text");
			message.setAddress(address);
			message.setPayloadText(pendingMessage);
			connection.close();
			return true;
		} 
		catch(Exception e) 
		{
			if(connection != null) 
				try 
				{
					connection.close();
				} 
				catch(Exception e2) {}
			
			return false;
		}
	}

	
	public final void open(int type, boolean returnToCaller) 
	{
		// Without returnToCaller, savedInputState -1 makes closeMenu fall back to inputState -10.
		if (returnToCaller) 
		{
			savedInputState = game.inputState;
			savedMapMode = GameEngine.mapScreen.mode;
		} 
		else 
			savedInputState = -1;

		game.inputState = -40;
		currentItem = (byte)type;
		isFixedItem = itemTable[currentItem][0] == -1;
		visibleRows = 3;
		purchaseState = (byte)-1;
		cursor[1] = cursor[0] = 0;
		// Option is the itemText row minus 1; example: type 2 is {-1, 5}, giving option 4.
		currentOption = (byte)(itemTable[currentItem][cursor[0] + 1] - 1);
		itemLines = game.wrapText(itemText[itemTable[currentItem][cursor[0] + 1]][1], 144);
	}
	
	
	private void drawMenu(int x, int y, int width) 
	{
		int scrollPos = cursor[1];

		// Rows are 18 pixels apart, and the highlight sits at the selected row's offset from the
		// first visible row.
		game.drawRoundRect(x, y + 4 + 18 * (cursor[0] - cursor[1]), width, 12, 12, 0);
		game.drawImageAt(game.fingerImages[0], x + 23, y + 2 + 18 * (cursor[0] - cursor[1]), 24, 0);

		for(; scrollPos < cursor[1] + visibleRows; scrollPos++) 
		{
			// Skips rows past the end of the table when the menu has fewer entries than
			// visibleRows.
			if (scrollPos >= itemTable[currentItem].length) 
				continue;

			game.drawShadowText(itemText[itemTable[currentItem][scrollPos + 1]][0], x + (width >> 1) + 5, y + (scrollPos - cursor[1]) * 18, 17, (cursor[0] != scrollPos) ? 3 : 1, 0);
		}

		// The scroll bar's count is the table length minus 2.
		game.drawScrollBar(x + width + 2, y, visibleRows * 16 + 4, cursor[0], itemTable[currentItem].length - 2);
	}

	
	public final void paint() 
	{
		game.fillRectColor(0x5d344c, 0, 0, 176, 208);
		game.drawBar(0, 18);
		// A fixed item uses its own name as the title; otherwise the title comes from itemText[0].
		game.drawShadowText(itemTable[currentItem][0] == -1 ? itemText[itemTable[currentItem][1]][0] : itemText[0][itemTable[currentItem][0]], 88, 1, 17, 8, 0);
		if(isFixedItem) 
		{
			game.drawTab(0, 19, 176, 189, 1);
		} 
		else 
		{
			// The list panel is (visibleRows+1)*16 pixels high and the description goes below it;
			// with 3 rows that is 64 pixels, so text starts at y 88.
			game.drawTab(0, 19, 176, (visibleRows + 1) * 16, 1);
			game.drawTab(0, 19 + (visibleRows + 1) * 16, 176, 189 - (visibleRows + 1) * 16, 1);
			drawMenu(10, 24, 150);
		}
		
		for(byte lineCounter = 0; lineCounter < itemLines.length; lineCounter++)
			game.drawTextWithMarkers(itemLines[lineCounter].toString(), 16, isFixedItem ? 24 + lineCounter * 20 : 19 + (visibleRows + 1) * 16 + 5 + lineCounter * 20, 12, 0);

		boolean showOk = true;
		boolean showCancel = true;

		if(purchaseState > (byte)-1) 
		{
			String msg = "";

			if(purchaseState == 0) 
			{
				byte cooldown = priceTable[currentOption][2];
				// With no counter slot, sent is 0. Example: option 0 after one message shows 1
				// sent and 2-1 = 1 still needed.
				byte sent = cooldown < (byte)0 ? (byte)0 : GameEngine.mapScreen.bagLimits[cooldown];

				msg = new StringBuffer().append("您已发送").append(sent).append("条短信。").append("购买此项，还需发送").append(priceTable[currentOption][1] - sent).append("条短信。").append("确认发送短信吗？").toString();
			} 
			else if(purchaseState == 1 || purchaseState == 2) 
			{
				msg = "信息发送中...";
				showOk = false;
				showCancel = false;
			} 
			else if(purchaseState == 3) 
			{
				msg = "信息发送失败！";
				showOk = false;		
			} 
			else if((purchaseState > (byte)3 && purchaseState < (byte)15) || (purchaseState > (byte)23 && purchaseState < (byte)34)) 
			{
				msg = "购买已成功！";
				showOk = false;	
				showCancel = false;

				// States 24 to 33 advance here, so they step once per painted frame rather than in
				// update.
				if (purchaseState > (byte)23 && purchaseState < (byte)34) 
					purchaseState++;
			} 
			else if(purchaseState == (byte)15) 
			{
				msg = "自动保存游戏。";
				showOk = false;
				showCancel = false;
			} 
			else if(purchaseState < (byte)23) 
			{
				if (currentOption == 2 || currentOption == 3 || currentOption == 5) 
				{
					msg = "购买成功，重新开始游戏，此功能不再要求付费";
					showCancel = true;
					showOk = true;
				} 
				else 
				{
					msg = "保存游戏成功。";
					showOk = true;
					showCancel = true;
				}	
			}

			game.drawMessagePanel(msg, 72, 0);
		}

		game.drawSoftKeys(showOk, showCancel);
	}
	
	
	public final void update() 
	{
		if(purchaseState == (byte)1) 
		{
			// The sending message gets a frame before sendSms runs in state 2.
			purchaseState = (byte)2;
		} 
		else if(purchaseState == (byte)2) 
		{
			purchaseState = getInstance(game).sendSms(0, currentOption, 0) ? (byte)4 : (byte)3;
			
			if(purchaseState == (byte)4 && priceTable[currentOption][1] > 1) 
			{
				// Counts one more sent message. When it reaches the required number, the counter
				// is reset and the purchase completes; otherwise it returns to confirmation and
				// the count is saved with recordIO. Example: option 0 goes 0 to 1, so one more
				// message is asked for, then 1 to 2, which completes.
				if(++GameEngine.mapScreen.bagLimits[priceTable[currentOption][2]] == priceTable[currentOption][1]) 
					GameEngine.mapScreen.bagLimits[priceTable[currentOption][2]] = 0;
				else 
				{	
					purchaseState = (byte)0;

					game.recordIO(8, GameEngine.mapScreen.bagLimits, 2);
					game.recordIO(8, null, 4);
				}	
			}
		}

		// This is a separate if, so a send that just set state 4 counts to 5 in the same call;
		// from 4, 11 updates reach 15.
		if (purchaseState > (byte)3 && purchaseState < (byte)15) 
		{
			purchaseState++;
			
			// Rewards are granted once the state has counted up from 14
			if (purchaseState == (byte)15) 
			{
				switch(currentOption) 
				{
					case 0:
						game.gold += 200000;
						game.addItem(0, 1, 4);
						game.addItem(0, 3, 4);
						game.addItem(0, 7, 2);
						break;
	
					case 1:
						game.gold += 50000;
						game.addItem(0, 1, 2);
						game.addItem(0, 3, 2);
						break;
	
					case 2:
						// This flag is what keyPressed checks to refuse buying double experience
						// again.
						GameEngine.mapScreen.bagLimits[4] = 1;
						break;
	
					case 3:
						GameEngine.mapScreen.bagLimits[priceTable[currentOption][2]] = (byte)1;
						break;
	
					case 4:
						game.gold += 50000;
						game.restoreParty();
						game.clearAilments();
						game.addItem(0, 1, 4);
						game.addItem(0, 3, 4);
						break;
	
					case 5:
						GameEngine.mapScreen.bagLimits[priceTable[currentOption][2]] = (byte)10;
						break;
				}
			}
		} 
		else if(purchaseState == (byte)15) 
		{
			// Option 4 skips the save; every other option saves, and state 16 then waits for a
			// soft key.
			if (currentOption != 4) 
				game.saveGame();
			
			purchaseState = (byte)16;
		} 
		else if(purchaseState == (byte)23) 
		{
			purchaseState = (byte)-1;

			// Menu type 0, the full list, stays open after a purchase; the other types close.
			if (currentItem != 0)
				closeMenu();
		} 
		else if (purchaseState == (byte)34)
			purchaseState = (byte)-1;
	}

	
	public final void keyPressed(int key) 
	{
		if(GameEngine.game.throttleKey()) 
			return;

		// -6 and -7 are the two soft keys; either one dismisses the result.
		if(purchaseState == (byte)16 && (key == -6 || key == -7)) 
		{
			purchaseState = (byte)23;
		} 
		else if(purchaseState == (byte)-1 && !isFixedItem && game.isUpDownKey(key)) 
		{
			game.updateIndex(cursor, 0, itemTable[currentItem].length - 1, visibleRows, key);
			// The description is rewrapped because the selection changed.
			itemLines = game.wrapText(itemText[itemTable[currentItem][cursor[0] + 1]][1], 144);
		} 
		else if((purchaseState == (byte)-1 || purchaseState == (byte)0) && game.isConfirmKey(key)) 
		{
			game.clearPendingKey();
			currentOption = (byte)(itemTable[currentItem][cursor[0] + 1] - 1);

			// The first confirm shows the confirmation and the second starts sending.
			if(purchaseState != (byte)0) 
			{
				if(currentOption == 2 && GameEngine.mapScreen.bagLimits[4] == 1) 
				{
					game.showMessage("您已经购买过双倍经验", -1);
					return;
				}
				
				purchaseState = (byte)0;
			} 
			else 
				purchaseState = (byte)1;
		} 
		else if((purchaseState == (byte)-1 || purchaseState == (byte)0 || purchaseState == (byte)3 || purchaseState == (byte)24) && key == -7) 
		{
			game.clearPendingKey();

			if(purchaseState == (byte)-1) 
			{
				closeMenu();
				
				// Leaving the option-4 screen without buying also sets game.running to false.
				if(currentOption == 4) 
					game.running = false;
			} 
			else 
				purchaseState = (byte)-1;
		}
	}
	
	
	private void closeMenu() 
	{
		itemLines = null;
		
		if(savedInputState != -1) 
		{
			game.inputState = savedInputState;
			GameEngine.mapScreen.mode = savedMapMode;
			// A restored state of 24 also gets an immediate map repaint.
			if (game.inputState == 24) 
			{
				GameEngine.mapScreen.repaintNow(24);
				return;
			}
		} 
		else 	
			game.inputState = -10;
	}
}
