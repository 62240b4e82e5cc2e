import javax.microedition.lcdui.Graphics;

public final class Screens {
/**
 * The item table is 5 items per row; the item ids start at column 5, so index 7 reads row 1,
 * column 7.
 */
static int getSelectedCategory3Item() {
int row = Game.selectedIndex / 5;
int column = 5 + Game.selectedIndex % 5;
return Game.category3Items[row][column];
}
static int getSelectedCategory4Item() {
int row = Game.selectedIndex / 5;
int column = 5 + Game.selectedIndex % 5;
return Game.category4Items[row][column];
}
static void openHomeScreen() {
Game.setFormVisible(34, false, false, 0);
}
// Screen handlers take an event code: 0 opens, 1 closes, 2 updates, 4 paints, 5 handles a key.
public static void handleSetupScreen(int event, int key) {
if (event == 0) {
PetManager.hideOverlay();
ScreenController.loadScreen(14, true);
ScreenController.showScreen(14);
Game.slotName1 = Game.getSlotName(1, Game.currencyType);
Game.slotName2 = Game.getSlotName(2, Game.currencyType);
Game.slotName3 = Game.getSlotName(3, Game.currencyType);
Game.slotName4 = Game.getSlotName(4, Game.currencyType);
FormWidgets.resetForm(14);
// Compares string references, not contents, so currencyType must be the same interned "Coin"
// literal or the branch goes to the other currency.
if (Game.currencyType == "Coin") {
FormWidgets.setText(14, 4, Game.getText(566));
FormWidgets.setText(14, 11, Game.getText(567));
FormWidgets.setText(14, 18, Game.getText(568));
FormWidgets.setText(14, 25, Game.getText(569));
}
else {
FormWidgets.setText(14, 4, Game.getText(719));
FormWidgets.setText(14, 11, Game.getText(720));
FormWidgets.setText(14, 18, Game.getText(721));
FormWidgets.setText(14, 25, Game.getText(722));
}
// Price rows 0..3 belong to one currency and rows 4..7 to the other; each slot takes column 0 of
// its row.
int priceRow = Game.currencyType == "Coin" ? 0 : 4;
Game.formatArgs[0] = "" + Game.priceTable[priceRow][0];
String price1 = FormWidgets.format("%", Game.formatArgs, '%');
Game.formatArgs[0] = "" + Game.priceTable[priceRow + 1][0];
String price2 = FormWidgets.format("%", Game.formatArgs, '%');
Game.formatArgs[0] = "" + Game.priceTable[priceRow + 2][0];
String price3 = FormWidgets.format("%", Game.formatArgs, '%');
Game.formatArgs[0] = "" + Game.priceTable[priceRow + 3][0];
String price4 = FormWidgets.format("%", Game.formatArgs, '%');
FormWidgets.setText(14, 5, price1);
FormWidgets.setText(14, 12, price2);
FormWidgets.setText(14, 19, price3);
FormWidgets.setText(14, 26, price4);
FormWidgets.setLabel(14, 8, Game.slotName1);
FormWidgets.setLabel(14, 15, Game.slotName2);
FormWidgets.setLabel(14, 22, Game.slotName3);
FormWidgets.setLabel(14, 29, Game.slotName4);
FormWidgets.setWidgetVisible(14, 7, false);
FormWidgets.setWidgetVisible(14, 14, false);
FormWidgets.setWidgetVisible(14, 21, false);
FormWidgets.setWidgetVisible(14, 28, false);
if (Game.currencyType == "Coin") {
FormWidgets.setIcon(14, 3, 14);
FormWidgets.setIcon(14, 10, 15);
FormWidgets.setIcon(14, 17, 61);
FormWidgets.setIcon(14, 24, 62);
FormWidgets.setIcon(14, 6, 0);
FormWidgets.setIcon(14, 13, 0);
FormWidgets.setIcon(14, 20, 0);
FormWidgets.setIcon(14, 27, 0);
}
else {
FormWidgets.setIcon(14, 3, 16);
FormWidgets.setIcon(14, 10, 17);
FormWidgets.setIcon(14, 17, 63);
FormWidgets.setIcon(14, 24, 64);
FormWidgets.setIcon(14, 6, 2);
FormWidgets.setIcon(14, 13, 2);
FormWidgets.setIcon(14, 20, 2);
FormWidgets.setIcon(14, 27, 2);
}
Game.slotCount = 0;
// A slot counts as empty when its name is empty or a single space; its row widgets are then hidden
// and it is left out of slotRows.
if (!FormWidgets.isEmpty(Game.slotName1) && !Game.slotName1.equals(" ")) {
Game.slotRows[Game.slotCount] = 2;
Game.slotCount++;
}
else {
FormWidgets.setWidgetActive(14, 2, false);
FormWidgets.setSelectable(14, 8, false);
FormWidgets.setWidgetActive(14, 3, false);
FormWidgets.setWidgetActive(14, 6, false);
FormWidgets.setWidgetVisible(14, 4, false);
FormWidgets.setWidgetVisible(14, 5, false);
FormWidgets.setWidgetVisible(14, 7, false);
}
if (!FormWidgets.isEmpty(Game.slotName2) && !Game.slotName2.equals(" ")) {
Game.slotRows[Game.slotCount] = 9;
Game.slotCount++;
}
else {
FormWidgets.setWidgetActive(14, 9, false);
FormWidgets.setSelectable(14, 15, false);
FormWidgets.setWidgetActive(14, 10, false);
FormWidgets.setWidgetActive(14, 13, false);
FormWidgets.setWidgetVisible(14, 11, false);
FormWidgets.setWidgetVisible(14, 12, false);
FormWidgets.setWidgetVisible(14, 14, false);
}
if (!FormWidgets.isEmpty(Game.slotName3) && !Game.slotName3.equals(" ")) {
Game.slotRows[Game.slotCount] = 16;
Game.slotCount++;
}
else {
FormWidgets.setWidgetActive(14, 16, false);
FormWidgets.setSelectable(14, 22, false);
FormWidgets.setWidgetActive(14, 17, false);
FormWidgets.setWidgetActive(14, 20, false);
FormWidgets.setWidgetVisible(14, 18, false);
FormWidgets.setWidgetVisible(14, 19, false);
FormWidgets.setWidgetVisible(14, 21, false);
}
if (!FormWidgets.isEmpty(Game.slotName4) && !Game.slotName4.equals(" ")) {
Game.slotRows[Game.slotCount] = 23;
Game.slotCount++;
}
else {
FormWidgets.setWidgetActive(14, 23, false);
FormWidgets.setSelectable(14, 29, false);
FormWidgets.setWidgetActive(14, 24, false);
FormWidgets.setWidgetActive(14, 27, false);
FormWidgets.setWidgetVisible(14, 25, false);
FormWidgets.setWidgetVisible(14, 26, false);
FormWidgets.setWidgetVisible(14, 28, false);
}
layoutSelectionRows();
// One extra entry is reserved for the trailing widget 30 that is always focusable.
Game.focusOrder = new int[Game.slotCount + 1];
int count = 0;
// Focus order follows the rows that stayed active, matching the label widgets 8/15/22/29 that key
// events use.
if (FormWidgets.isActive(14, 2)) {
int[] order = Game.focusOrder;
count++;
order[0] = 8;
}
if (FormWidgets.isActive(14, 9))
Game.focusOrder[count++] = 15;
if (FormWidgets.isActive(14, 16))
Game.focusOrder[count++] = 22;
if (FormWidgets.isActive(14, 23))
Game.focusOrder[count++] = 29;
Game.focusOrder[count] = 30;
}
if (event == 5) {
switch (key) {
case 1:
Game.playSound(7, false);
Game.triggerEffect(14, 1, 0);
Game.resumeGame();
if (Game.flags[39]) {
FormWidgets.setHighlighted(59, 19, true);
FormWidgets.setHighlighted(59, 22, false);
FormWidgets.setHighlighted(59, 25, false);
}
break;
case 8:
Game.saveSlot(1, Game.currencyType);
ScreenController.selectSlot(1);
break;
case 15:
Game.saveSlot(2, Game.currencyType);
ScreenController.selectSlot(2);
break;
case 22:
Game.saveSlot(3, Game.currencyType);
ScreenController.selectSlot(3);
break;
case 29:
Game.saveSlot(4, Game.currencyType);
ScreenController.selectSlot(4);
break;
case 30:
Game.showMessage(18, null, -1);
break;
default:
break;
}
}
if (event == 1) {
Game.setFormVisible(14, false, false, 0);
Game.setFormFocus(Game.previousForm, false, 0);
Game.setFormFocus(Game.currentForm, true, 0);
}
}
static void updateCurrencyLabels() {
int fromRow = Game.currencyMode == 0 ? 0 : 2;
int toRow = Game.currencyMode == 0 ? 1 : 3;
int currencyIcon = Game.currencyMode == 0 ? 2 : 0;
int firstIcon = Game.currencyMode == 0 ? 45 : 43;
int secondIcon = Game.currencyMode == 0 ? 46 : 44;
String currencyName = Game.getText(Game.currencyMode == 0 ? 69 : 67);
int gainMode = Game.currencyMode == 0 ? 1 : 0;
int costMode = Game.currencyMode == 0 ? 0 : 1;
String firstGain = FormWidgets.formatAmount(Game.exchangeRates[fromRow][1], gainMode);
String firstCost = FormWidgets.formatAmount(Game.exchangeRates[fromRow][0], costMode);
String secondGain = FormWidgets.formatAmount(Game.exchangeRates[toRow][1], gainMode);
String secondCost = FormWidgets.formatAmount(Game.exchangeRates[toRow][0], costMode);
FormWidgets.setText(25, 5, Game.formatNumber(ScreenController.getCurrency(0), Game.numberLocale, "\u00a0"));
FormWidgets.setText(25, 8, Game.formatNumber(ScreenController.getCurrency(1), Game.numberLocale, "\u00a0"));
FormWidgets.setIcon(25, 10, currencyIcon);
FormWidgets.setText(25, 11, currencyName);
FormWidgets.setText(25, 15, firstGain);
FormWidgets.setIcon(25, 16, firstIcon);
FormWidgets.setText(25, 17, firstCost);
FormWidgets.setText(25, 19, secondGain);
FormWidgets.setIcon(25, 20, secondIcon);
FormWidgets.setText(25, 21, secondCost);
}
static boolean isSpecialItem(int index) {
boolean special = false;
short petId;
if ((petId = Game.petTable[index][14]) == Game.gameConstants[29][0]
|| petId == Game.gameConstants[30][0] || petId == Game.gameConstants[31][0]
|| petId == Game.gameConstants[32][0])
special = true;
return special;
}
static void unassignCurrentItem() {
PetRecord record;
if ((record = PetManager.getNode(Game.selectedArea, Game.selectedSlot, 0).children[0]).values[10] != -1) {
PetManager.returnToInventory(4, record.values[10]);
Game.refreshItemCount(4, record.values[10]);
record.values[10] = -1;
Game.petSprites[record.values[2]].setAccessory(-1);
}
}
/**
 * Expiring all 7 timers frees every floating-text slot at once.
 */
static void resetMessageQueue() {
for (int i = 0; i < 7; i++)
Game.textTimers[i] = 0;
}
public static void handleShopScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
FormWidgets.setText(17, 2, Game.messageText);
Game.playSound(6, false);
FormWidgets.setSelectable(17, 4, true);
FormWidgets.setHighlighted(17, 3, true);
incrementBusyTimer();
FormWidgets.pushFocus();
}
if (event == 1) {
decrementBusyTimer();
FormWidgets.popFocus();
}
if (event == 5) {
switch (key) {
case 3:
Game.showConfirm(Game.getText(573), 27);
return;
case 4:
Game.playSound(7, false);
ScreenController.closeScreen(Game.currentScreen);
Game.resumeGame();
if (Game.flags[39]) {
FormWidgets.setHighlighted(59, 19, true);
FormWidgets.setHighlighted(59, 22, false);
FormWidgets.setHighlighted(59, 25, false);
}
break;
default:
break;
}
}
}
/**
 * Writes the save header, then one byte for the record count, then for each record a length byte
 * followed by its bytes. With header length 4 and two 3-byte records the data is 4 + 1 + 2*(1+3) =
 * 13 bytes, which matches size + 4.
 */
public static void savePetStatus() {
String recordName = "PETSTATUS" + Game.saveRoot.values[1];
byte[] header = Game.getSaveHeader();
// Starts at 1 for the count byte; the inner loop adds one per element and the line above adds the
// element count again, so each record's length byte plus its bytes are counted.
int size = 1;
for (int i = 0; i < Game.petStatus.length; i++) {
size += Game.petStatus[i].length;
for (int j = 0; j < Game.petStatus[i].length; j++)
size++;
}
// The extra 4 bytes are reserved for the header, so a header of any other length would misalign
// this buffer.
byte[] data = new byte[size + 4];
int offset = 0;
for (int i = 0; i < header.length; i++) {
Game.writeByte(data, offset, header[i]);
offset++;
}
// Counts and lengths are stored as single bytes, so more than 127 records or elements per record
// would wrap negative when read back.
Game.writeByte(data, offset, (byte) Game.petStatus.length);
for (int i = 0; i < Game.petStatus.length; i++) {
offset++;
Game.writeByte(data, offset, (byte) Game.petStatus[i].length);
for (int j = 0; j < Game.petStatus[i].length; j++) {
offset++;
Game.writeByte(data, offset, Game.petStatus[i][j]);
}
}
Game.saveRecord(recordName, data);
}
static void paintOverlay(Graphics graphics) {
if (Game.gameMode != 2)
Game.paintScene(graphics, 0, 0);
}
static int[] pollEventQueue() {
int[] event;
(event = new int[4])[0] = Game.eventQueue[0][0];
event[1] = Game.eventQueue[0][1];
event[2] = Game.eventQueue[0][2];
event[3] = Game.eventQueue[0][3];
for (int i = 1; i < Game.eventQueue.length; i++)
Game.eventQueue[i - 1] = Game.eventQueue[i];
Game.eventCount--;
return event;
}
static void updateAllEntities() {
CameraHelper.reset(0);
CameraHelper.configure(0, 40);
for (int i = 0; i < Game.spriteData.length; i++) {
if (Game.spriteData[i] != null && isNotPetIndex2(i) && PetManager.isSpriteVisible(i)) {
Game.spriteData[i].update();
Game.spriteData[i].advance(0);
}
}
}
static void equipSelectedItem() {
int itemId = Game.selectedItemId;
Game.placingMode = false;
PetManager.takeFromInventory(4, itemId);
PetRecord node;
// An existing accessory is returned to inventory before the new one replaces it; both paths play
// the same sound.
if ((node = PetManager.getNode(Game.selectedArea, Game.selectedSlot, 0)).children[0].values[10] == -1) {
node.children[0].values[10] = itemId;
Game.playSound(11, false);
}
else {
Game.playSound(11, false);
PetManager.returnToInventory(4, node.children[0].values[10]);
Game.refreshItemCount(4, node.children[0].values[10]);
node.children[0].values[10] = itemId;
}
PetManager.refreshMap();
Game.petSprites[node.children[0].values[2]].setAccessory(node.children[0].values[10]);
PetManager.saveState();
}
/**
 * One record per table row except the last; each record is {petId, stage, progress} with ids
 * numbered 1..n in row order.
 */
public static void initPetRecords() {
Game.petStatus = new byte[Game.petTable.length - 1][];
for (int i = 0; i < Game.petStatus.length; i++) {
Game.petStatus[i] = new byte[3];
// Stored as a byte, so ids above 127 wrap negative and no longer match an int petId in the lookups
// below.
Game.petStatus[i][0] = (byte) (i + 1);
Game.petStatus[i][1] = 0;
Game.petStatus[i][2] = 0;
}
}
/**
 * The rect is {left, top, right, bottom} in world units, tested against a 240x320 view at
 * viewX/viewY. Touching edges count as inside.
 */
static boolean isInsideViewport(int[] rect) {
if (rect == null)
return false;
if (rect[0] > Game.viewX + 240)
return false;
if (rect[1] > Game.viewY + 320)
return false;
if (rect[2] < Game.viewX)
return false;
if (rect[3] < Game.viewY)
return false;
return true;
}
public static void handleTaskScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
incrementBusyTimer();
FormWidgets.pushFocus();
incrementWaitTimer();
if (ScreenController.isTaskComplete(Game.selectedTask, 1)) {
ScreenController.refreshTasks();
}
FormWidgets.resetForm(41);
FormWidgets.setWidgetVisible(41, 7, true);
FormWidgets.setWidgetVisible(41, 8, true);
FormWidgets.setWidgetActive(41, 13, false);
FormWidgets.setWidgetVisible(41, 16, false);
FormWidgets.setWidgetVisible(41, 14, true);
FormWidgets.setWidgetVisible(41, 15, true);
FormWidgets.setWidgetActive(41, 12, true);
FormWidgets.setSelectable(41, 10, true);
FormWidgets.setIcon(41, 5, Game.taskData[Game.selectedTask][1][7]);
FormWidgets.setWidgetActive(41, 5, true);
FormWidgets.setWidgetActive(41, 4, true);
FormWidgets.setText(41, 7, Game.getText(Game.taskInfo[Game.selectedTask][7]));
FormWidgets.setText(41, 14, "" + getTaskPrice(Game.selectedTask));
FormWidgets.setText(41, 19, "" + Game.getText(Game.taskInfo[Game.selectedTask][6]));
FormWidgets.setText(41, 20, "" + Game.getText(Game.taskInfo[Game.selectedTask][8]));
switch (Game.taskData[Game.selectedTask][1][3]) {
case 0: {
String template = Game.getText(587);
Game.formatArgs[0] = Game.formatNumber(Game.taskData[Game.selectedTask][1][6], Game.numberLocale, "\u00a0");
Game.formatArgs[1] = Game.formatNumber(Game.taskData[Game.selectedTask][1][5], Game.numberLocale, "\u00a0");
FormWidgets.setText(41, 8, FormWidgets.format(template, Game.formatArgs, '%'));
break;
}
case 1: {
String template = Game.getText(587);
Game.formatArgs[0] = Game.formatNumber(Game.taskData[Game.selectedTask][1][9], Game.numberLocale, "\u00a0");
Game.formatArgs[1] = Game.formatNumber(Game.taskData[Game.selectedTask][1][12], Game.numberLocale, "\u00a0");
FormWidgets.setText(41, 8, FormWidgets.format(template, Game.formatArgs, '%'));
break;
}
case 2: {
int total = Game.taskData[Game.selectedTask][1][9] + Game.taskData[Game.selectedTask][1][10] + Game.taskData[Game.selectedTask][1][11];
String template = Game.getText(310);
Game.formatArgs[0] = "" + Game.formatNumber(total, Game.numberLocale, "\u00a0");
String withTotal = FormWidgets.format(template, Game.formatArgs, '%');
String countText;
if (Game.taskData[Game.selectedTask][1][12] != 1) {
countText = Game.taskData[Game.selectedTask][1][12] + " " + Game.getText(456).toLowerCase();
}
else {
countText = Game.taskData[Game.selectedTask][1][12] + " " + Game.getText(120).toLowerCase();
}
Game.formatArgs[0] = countText;
FormWidgets.setText(41, 8, FormWidgets.format(withTotal, Game.formatArgs, '#'));
break;
}
case 3: {
int total = Game.taskData[Game.selectedTask][1][9] + Game.taskData[Game.selectedTask][1][10] + Game.taskData[Game.selectedTask][1][11];
String percentTemplate = Game.getText(590);
Game.formatArgs[0] = "" + total;
String percentText = FormWidgets.format(percentTemplate, Game.formatArgs, 'X');
String template = Game.getText(309);
Game.formatArgs[0] = percentText;
String withPercent = FormWidgets.format(template, Game.formatArgs, '%');
String countText;
if (Game.taskData[Game.selectedTask][1][12] != 1) {
countText = Game.taskData[Game.selectedTask][1][12] + " " + Game.getText(457).toLowerCase();
}
else {
countText = Game.taskData[Game.selectedTask][1][12] + " " + Game.getText(119).toLowerCase();
}
Game.formatArgs[0] = countText;
FormWidgets.setText(41, 8, FormWidgets.format(withPercent, Game.formatArgs, '#'));
break;
}
default:
break;
}
Game.setFormState(48, false, false);
Game.redrawAll = true;
}
if (event == 1) {
decrementBusyTimer();
FormWidgets.popFocus();
decrementWaitTimer();
}
if (event == 4 && (Game.flags[5] || Game.redrawFrames > -1)) {
Game.redrawAll = true;
if (Game.redrawFrames > -1) {
Game.redrawFrames--;
}
}
if (event == 3) {
Game.animateForm(Game.currentScreen, Game.frameTime);
}
if (event == 5) {
handleMenuAction(key);
}
}
public static void handleStatsScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
FormWidgets.setWidgetVisible(71, 17, false);
short icon = PetManager.getData(Game.infoCategory, Game.infoItem, 8);
short frame = PetManager.getData(Game.infoCategory, Game.infoItem, 9);
short nameId = PetManager.getData(Game.infoCategory, Game.infoItem, 0);
FormWidgets.setProperty(62, 1, 5, icon);
FormWidgets.setProperty(62, 1, 6, frame);
FormWidgets.setText(62, 7, Game.getText(nameId));
switch (Game.infoCategory) {
case 0:
FormWidgets.setWidgetActive(62, 4, false);
FormWidgets.setWidgetActive(62, 5, false);
FormWidgets.setWidgetActive(62, 3, false);
FormWidgets.setWidgetActive(62, 2, false);
FormWidgets.setWidgetVisible(62, 8, false);
FormWidgets.setWidgetVisible(62, 9, false);
Game.formLayout[62][1][2] = 122;
break;
case 1: {
FormWidgets.setProperty(62, 4, 6, 0);
FormWidgets.setWidgetActive(62, 4, true);
FormWidgets.setWidgetActive(62, 5, true);
FormWidgets.setWidgetActive(62, 3, true);
FormWidgets.setWidgetActive(62, 2, true);
FormWidgets.setWidgetVisible(62, 8, true);
FormWidgets.setWidgetVisible(62, 9, true);
Game.formLayout[62][1][2] = 80;
short value = PetManager.getData(Game.infoCategory, Game.infoItem, 15);
short seconds;
if ((seconds = PetManager.getData(Game.infoCategory, Game.infoItem, 16)) < 0) {
seconds = 0;
}
FormWidgets.setText(62, 8, "" + value);
FormWidgets.setText(62, 9, "" + FormWidgets.formatDuration(seconds * 1000));
break;
}
case 2: {
FormWidgets.setProperty(62, 4, 6, 0);
FormWidgets.setWidgetActive(62, 4, true);
FormWidgets.setWidgetActive(62, 5, false);
FormWidgets.setWidgetActive(62, 3, false);
FormWidgets.setWidgetActive(62, 2, true);
FormWidgets.setWidgetVisible(62, 8, true);
FormWidgets.setWidgetVisible(62, 9, false);
Game.formLayout[62][1][2] = 80;
short value = PetManager.getData(Game.infoCategory, Game.infoItem, 14);
FormWidgets.setText(62, 8, "" + value);
break;
}
case 3: {
FormWidgets.setProperty(62, 4, 6, 3);
FormWidgets.setWidgetActive(62, 4, true);
FormWidgets.setWidgetActive(62, 5, true);
FormWidgets.setWidgetActive(62, 3, true);
FormWidgets.setWidgetActive(62, 2, true);
FormWidgets.setWidgetVisible(62, 8, true);
FormWidgets.setWidgetVisible(62, 9, true);
Game.formLayout[62][1][2] = 80;
short value = PetManager.getData(Game.infoCategory, Game.infoItem, 14);
short percent = PetManager.getData(Game.infoCategory, Game.infoItem, 15);
FormWidgets.setText(62, 8, "" + value);
String percentValue = Game.formatNumber(percent, Game.numberLocale, "\u00a0");
String template = Game.getText(590);
Game.formatArgs[0] = percentValue;
String percentText = FormWidgets.format(template, Game.formatArgs, 'X');
FormWidgets.setText(62, 9, "-" + percentText);
break;
}
case 4: {
FormWidgets.setProperty(62, 4, 6, 0);
FormWidgets.setWidgetActive(62, 4, false);
FormWidgets.setWidgetActive(62, 5, false);
FormWidgets.setWidgetActive(62, 3, false);
FormWidgets.setWidgetActive(62, 2, false);
FormWidgets.setWidgetVisible(62, 8, false);
FormWidgets.setWidgetVisible(62, 9, false);
Game.formLayout[62][1][2] = 122;
short value = PetManager.getData(Game.infoCategory, Game.infoItem, 14);
FormWidgets.setText(62, 8, "" + value);
break;
}
default:
break;
}
Game.blinkTimer = 0;
}
// Blink waits one second after opening, then toggles about every 512 ms using bit 9 of the clock.
if (event == 2) {
if (Game.blinkTimer >= 1000)
FormWidgets.setWidgetVisible(62, 6, (System.currentTimeMillis() & 0x200L) != 0L);
else
Game.blinkTimer += Game.frameTime;
}
// Closes on this screen's key, or on key 11 or 5 recorded in lastKey whatever key was passed.
if (event == 5 && (key == 10 || Game.lastKey == 11 || Game.lastKey == 5)) {
ScreenController.closeScreen(Game.currentScreen);
Game.playSound(6, false);
Game.lastKey = -1;
Game.pressedKey = -1;
Game.infoMode = false;
FormWidgets.setSelectable(71, 0, true);
}
if (event == 1) {
FormWidgets.setWidgetVisible(71, 17, true);
Game.setFormVisible(29, false, false, 0);
}
}
static void updatePetSprites(int area, int slot) {
PetRecord node = PetManager.getNode(area, slot, 0);
int[] position = Game.getSlotPosition(area, slot, 3, null);
// values[8] chooses between two effect and label variants for the sprite.
if (node.children[0].values[8] == 0) {
Game.petSprites[node.children[0].values[2]].baseSprite = SpriteFactory.createEffect(position[0], position[1], 0, 4, 6, true, 0, 0, true, false, -1);
Game.petSprites[node.children[0].values[2]].labelSprite = SpriteFactory.createLabel(position[0], position[1], 0, area, slot, node.children[0].values[1]);
return;
}
Game.petSprites[node.children[0].values[2]].baseSprite = SpriteFactory.createEffect(position[0], position[1], 0, 4, 29, true, 0, 0, true, false, -1);
Game.petSprites[node.children[0].values[2]].labelSprite = SpriteFactory.createLabel(position[0], position[1], 3, area, slot, node.children[0].values[1]);
}
public static void handleCodeEntryScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(16, true);
ScreenController.showScreen(16);
Game.codeLength = 0;
int currency;
// An empty store currency name falls back to the game's currency type; "Cash" selects currency 1
// and any other name selects 0.
if (StoreConfig.getCurrencyName().equals("")) {
if (Game.currencyType != "Coin") {
currency = 1;
}
else {
currency = 0;
}
}
else if (StoreConfig.getCurrencyName().equals("Cash")) {
currency = 1;
}
else {
currency = 0;
}
int selectedCurrency = currency;
String template = Game.getText(516);
Game.formatArgs[0] = Game.getText(selectedCurrency == 1 ? 69 : 67);
FormWidgets.setText(19, 2, FormWidgets.format(template, Game.formatArgs, '%'));
if (!Game.flags[12]) {
PetManager.startTutorial();
}
FormWidgets.setSelectable(19, 5, true);
FormWidgets.setSelectable(19, 4, true);
}
if (event == 2) {
for (int i = 0; i < Game.codeDigits.length; i++) {
String digit = "-";
int widget = i + 23;
if (i < Game.codeLength) {
digit = "" + Game.codeDigits[i];
}
FormWidgets.setText(19, widget, digit);
}
updateAllEntities();
System.gc();
}
if (event == 5) {
switch (key) {
case 3:
Game.showConfirm(Game.getText(519), 22);
break;
case 4: {
int code = 0;
// A code is only accepted once every digit position is filled; the digits are read most
// significant first, so 4,0,7 gives 407.
if (Game.codeLength < Game.codeDigits.length) {
Game.showDialog(0, Game.getText(555), -1, null);
break;
}
for (int i = 0; i < Game.codeLength; i++) {
code = code * 10 + Game.codeDigits[i];
}
Game.enteredCode = code;
Game.actionConfirmed = true;
break;
}
case 5:
Game.showConfirm(Game.getText(519), 25);
break;
case 6:
case 7:
case 8:
case 9:
case 10:
case 11:
case 12:
case 13:
case 14:
case 15: {
// Keys 6..15 map to digits 0..9.
int digit = key - 6;
if (Game.codeLength < Game.codeDigits.length) {
Game.codeDigits[Game.codeLength] = digit;
Game.codeLength++;
break;
}
Game.showDialog(0, Game.getText(533), -1, null);
break;
}
// Key 16 clears the whole code and key 17 deletes one digit; either shows message 534 when nothing
// has been entered.
case 16:
if (Game.codeLength > 0) {
Game.codeLength = 0;
break;
}
Game.showDialog(0, Game.getText(534), -1, null);
break;
case 17:
if (Game.codeLength > 0) {
Game.codeLength--;
break;
}
Game.showDialog(0, Game.getText(534), -1, null);
break;
default:
break;
}
}
if (event == 1) {
PetManager.hideOverlay();
}
}
/**
 * Returns -1 when petId has no record; placeSelectedPet stores that straight into the pet's
 * progress value.
 */
public static int getStoredPetProgress(int petId) {
for (int i = 0; i < Game.petStatus.length; i++) {
if (Game.petStatus[i][0] == petId) {
return Game.petStatus[i][2];
}
}
return -1;
}
private static void pushEvent(int petId, int area, int slot) {
// Appends at eventCount with no bound check, so a full queue throws
// ArrayIndexOutOfBoundsException; the fourth field is always 1 for entries pushed here.
Game.eventQueue[Game.eventCount][0] = petId;
Game.eventQueue[Game.eventCount][1] = area;
Game.eventQueue[Game.eventCount][2] = slot;
Game.eventQueue[Game.eventCount][3] = 1;
Game.eventCount++;
}
public static void handleUnlockScreen(int event, int key) {
if (event == 0) {
FormWidgets.setWidgetVisible(76, 6, true);
Game.blinkTimer = 0;
short icon = PetManager.getData(1, Game.unlockedItem, 8);
short frame = PetManager.getData(1, Game.unlockedItem, 9);
FormWidgets.setProperty(76, 8, 5, icon);
FormWidgets.setProperty(76, 8, 6, frame);
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
MenuHelper.refresh();
Game.playSound(16, false);
incrementBusyTimer();
FormWidgets.pushFocus();
incrementWaitTimer();
}
if (event == 1) {
decrementBusyTimer();
FormWidgets.popFocus();
decrementWaitTimer();
Game.playSound(6, false);
}
if (event == 2) {
if (Game.blinkTimer >= 1000)
FormWidgets.setWidgetVisible(76, 6, (System.currentTimeMillis() & 0x200L) != 0L);
else
Game.blinkTimer += Game.frameTime;
}
if (event == 5 && (key == 9 || Game.lastKey == 11 || Game.lastKey == 5)) {
ScreenController.closeScreen(Game.currentScreen);
Game.lastKey = -1;
Game.closeDialog();
}
}
static void resetPendingAction() {
if (ScreenController.isExtendedMode())
PetManager.cancelAction();
Game.pendingAction = -1;
}
private static int getTierCost(int tier) {
switch (tier) {
case 0:
return Game.gameConstants[11][0];
case 1:
return Game.gameConstants[12][0];
case 2:
return Game.gameConstants[13][0];
default:
return -1;
}
}
public static void handleMinigameScreen(int event) {
if (event == 0) {
Game.playSound(16, false);
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
Game.playSound(16, false);
incrementWaitTimer();
incrementBusyTimer();
incrementWaitTimer();
FormWidgets.pushFocus();
if (PetManager.getRoot().values[77] == 2) {
FormWidgets.setText(77, 11, Game.getText(299));
FormWidgets.setProperty(77, 9, 5, 7);
FormWidgets.setProperty(77, 9, 6, 56);
}
}
if (event == 2) {
if (Game.blinkTimer >= 1000)
FormWidgets.setWidgetVisible(77, 12, (System.currentTimeMillis() & 0x200L) != 0L);
else
Game.blinkTimer += Game.frameTime;
}
if (event == 5 && (Game.lastKey == 11 || Game.lastKey == 5)) {
ScreenController.closeScreen(Game.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
decrementWaitTimer();
FormWidgets.popFocus();
Game.playSound(6, false);
Game.lastKey = -1;
Game.closeDialog();
decrementBusyTimer();
decrementWaitTimer();
}
if (event == 1) {
Game.setFormVisible(38, true, false, 0);
Game.setFormVisible(47, true, false, 0);
}
}
public static void handleCatalogScreen(int event, int key) {
if (event == 9) {
ScreenController.setupList(44, 45, 3, 1, 4, 5, 6, 0, 8, 9);
Game.openList(9, 3, true);
Game.listView.wrapAround = true;
if (!Game.placingMode)
Game.listCursor = 0;
else if (Game.placingMode) {
Game.listView.scrollTo(5, Game.listCursor, false);
}
}
if (event == 10)
ScreenController.updateList();
if (event == 0) {
Game.pressedKey = -1;
incrementWaitTimer();
incrementBusyTimer();
FormWidgets.pushFocus();
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
}
if (event == 2) {
ScreenController.handleListInput();
if (Game.selectPressed) {
if (!PetManager.isOwned(3, getSelectedCategory3Item()) && PetManager.isLocked(3, getSelectedCategory3Item()))
Game.playSound(19, false);
else if (PetManager.isOwned(3, getSelectedCategory3Item()) || PetManager.isAvailable(3, getSelectedCategory3Item())) {
if (hasRequiredBuilding()) {
if (PetManager.getData(3, getSelectedCategory3Item(), 5) == 1)
Game.playSound(20, false);
else
Game.playSound(13, false);
ScreenController.confirmSelection();
if (Game.cameraMoving) {
if (Game.selectedArea == 0) {
Game.cursorX = 168;
Game.cursorY = 120;
}
else {
Game.cursorX = 1;
Game.cursorY = 120;
}
}
PetManager.startPlacement(4, getSelectedCategory3Item());
Game.cursorMode = 0;
Game.cursorSize = 36;
if (!Game.cameraMoving)
PetManager.centerCamera();
}
else
Game.showConfirmWithTitle(Game.getText(138), 31, Game.getText(133));
}
}
else if (Game.infoMode) {
Game.playSound(6, false);
enterFightScreen(3, getSelectedCategory3Item());
}
}
if (event == 3)
ScreenController.updateList();
if (event == 4) {
Game.repaintForm(43, 0, 0);
int cursor = Game.listCursor;
short bonus = PetManager.getData(9, cursor / 5, 4);
short nameId = PetManager.getData(9, cursor / 5, 0);
short icon = PetManager.getData(9, cursor / 5, 1);
short frame = PetManager.getData(9, cursor / 5, 2);
FormWidgets.setProperty(44, 1, 5, icon);
FormWidgets.setProperty(44, 1, 6, frame);
FormWidgets.setText(44, 3, Game.getText(nameId));
if (Game.unlockTable[3][cursor / 5][Game.unlockTable[3][cursor / 5].length - 1] == 0) {
String template = Game.getText(587);
Game.formatArgs[0] = "" + Game.getUnlockedCount(9, cursor / 5);
Game.formatArgs[1] = "" + 5;
String progress = FormWidgets.format(template, Game.formatArgs, '%');
FormWidgets.setWidgetVisible(44, 5, true);
FormWidgets.setText(44, 5, progress);
FormWidgets.setWidgetActive(44, 12, false);
FormWidgets.setText(44, 4, Game.getText(129));
}
else {
FormWidgets.setWidgetVisible(44, 5, false);
FormWidgets.setWidgetActive(44, 12, true);
FormWidgets.setText(44, 4, Game.getText(130));
}
FormWidgets.setText(44, 6, "+" + Game.formatNumber(bonus, Game.numberLocale, "\u00a0"));
int form;
int widget;
boolean active;
if (Game.placingMode && !Game.flags[29]) {
if (ScreenController.isExtendedMode()) {
if (Game.listCursor >= Game.itemCount - 5)
Game.formLayout[44][13][9] = 0;
else if (Game.listCursor >= 5 && Game.listCursor < 10)
Game.formLayout[44][14][9] = 1;
if (Game.listCursor < 5)
Game.formLayout[44][14][9] = 0;
else if (Game.listCursor < Game.itemCount - 5 && Game.listCursor >= Game.itemCount - 10)
Game.formLayout[44][13][9] = 1;
}
else {
FormWidgets.setWidgetActive(52, 11, ScreenController.isExtendedMode());
form = 52;
widget = 10;
active = ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
}
else {
FormWidgets.setWidgetActive(44, 14, !ScreenController.isExtendedMode());
form = 44;
widget = 13;
active = !ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
FormWidgets.setProperty(71, 16, 6, 11 + Game.listCursor % 5);
FormWidgets.setProperty(44, 15, 6, 27 + Game.listCursor / 5);
Game.repaintForm(44, 0, 0);
Game.setListMode(false);
}
if (event == 1) {
ScreenController.closeScreen(Game.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
FormWidgets.popFocus();
}
}
static void scrollViewportBy(int dx) {
setViewportOffset(Game.viewX + dx, Game.viewY);
}
public static void handleRewardScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
incrementBusyTimer();
FormWidgets.pushFocus();
incrementWaitTimer();
Game.meterFull = false;
FormWidgets.resetForm(60);
Game.resetMeter();
for (int i = 0; i < 5; i++) {
int widget = i + 5;
if (FormWidgets.getIcon(60, widget) < 0 && widget == 7) {
if (Game.rewardTier != 2 && Game.rewardTier != 1)
FormWidgets.setIcon(60, 7, 0);
else
FormWidgets.setIcon(60, 7, 2);
}
}
FormWidgets.setWidgetActive(60, 8, true);
Game.rewardSlots[0] = -1;
Game.rewardSlots[1] = -1;
resetMessageQueue();
switch (Game.rewardTier) {
case 0:
Game.meterValue = 0;
FormWidgets.setProperty(60, 6, 7, 0);
FormWidgets.setProperty(60, 5, 6, Game.formLayout[59][5][6]);
break;
case 1:
Game.meterValue = 0;
FormWidgets.setProperty(60, 6, 7, 0);
FormWidgets.setProperty(60, 5, 6, Game.formLayout[59][10][6]);
break;
case 2:
Game.meterValue = 0;
FormWidgets.setProperty(60, 5, 6, Game.formLayout[59][15][6]);
break;
default:
break;
}
}
if (event == 1) {
decrementBusyTimer();
FormWidgets.popFocus();
decrementWaitTimer();
}
if (event == 2) {
// Decays 10 per update in all cases; once full, it drains 60 per update in total until it hits
// zero.
Game.meterValue -= 10;
if (Game.meterFull) {
if ((Game.meterValue -= 50) < 0)
Game.meterValue = 0;
// The reward resolves only once, on the update where the drain reaches zero, because meterFull is
// cleared right away.
if (Game.meterValue == 0) {
updateAllEntities();
System.gc();
Game.meterFull = false;
int roll = Game.randomRange(0, 100);
// When the current bonus is in the list, the roll is pushed into a narrower range for the tier;
// tiers 1 and 2 reroll into a wider range if the first pick finds no table entry.
for (int i = 0; i < Game.bonusCount; i++) {
if (Game.currentBonusId == Game.bonusIds[i]) {
if (Game.rewardTier == 0)
roll = Game.randomRange(86, 100);
if (Game.rewardTier == 1) {
roll = Game.randomRange(30, 33);
if (lookupTableValue(0 + Game.rewardTier, roll) < 0)
roll = Game.randomRange(95, 98);
}
if (Game.rewardTier == 2) {
roll = Game.randomRange(85, 86);
if (lookupTableValue(0 + Game.rewardTier, roll) < 0)
roll = Game.randomRange(5, 100);
}
}
}
int petId;
int petIndex = getItemIndexById(petId = lookupTableValue(0 + Game.rewardTier, roll));
PetRecord root;
// The very first draw is forced to one of two fixed pets picked at 50/50, and the flag is set so
// this happens only once.
if ((root = PetManager.getRoot()).values[76] == 0) {
root.values[76] = 1;
if (Game.randomRange(0, 2) == 0) {
petId = Game.gameConstants[40][0];
petIndex = getItemIndexById(Game.gameConstants[40][0]);
}
else {
petId = Game.gameConstants[41][0];
petIndex = getItemIndexById(Game.gameConstants[41][0]);
}
}
// The cost is charged after the outcome is chosen, whether a pet or coins are given.
Game.trySpend(getTierCost(Game.rewardTier), getStatIndex(Game.rewardTier), false);
// Pets already owned or pending turn into a fixed coin payout by tier instead.
if (!PetManager.isPending(1, petIndex) && !PetManager.isOwned(1, petIndex)) {
Game.rewardPetId = petId;
Game.showDialog(21, "", -1, null);
int unlocked = petIndex;
int count = 0;
if (PetManager.isLocked(1, unlocked)) {
PetManager.unlock(1, unlocked);
Game.newUnlocks[0][0] = 1;
Game.newUnlocks[0][1] = unlocked;
count++;
}
if (count > 0) {
Game.unlockCount = 1;
Game.unlockedItem = unlocked;
Game.showDialog(24, "", -1, null);
}
Game.refreshItemCount(1, petIndex);
PetManager.trackStat(10, petId);
ScreenController.logEvent(40, petId, -1, -1);
PetManager.startPlacement(2, petIndex);
Game.rewardPending = true;
}
else {
Game.rewardPetId = -1;
Game.showDialog(21, "", -1, null);
int coins = Game.gameConstants[36 + Game.rewardTier][0];
Game.addCurrency(2, coins, false);
spawnFloatingText("+ " + Game.formatNumber(coins, Game.numberLocale, "\u00a0"), 1000,
Game.formLayout[64][17][2], Game.formLayout[64][17][3], 0);
ScreenController.logEvent(40, 100, -1, -1);
}
// Only tier 0 starts the cooldown stored in values[75], which the fight screen counts down and
// shows.
if (Game.rewardTier == 0)
PetManager.getRoot().values[75] = Game.gameConstants[39][0];
updateAllEntities();
System.gc();
}
}
else {
Game.updateMeterInput();
if (Game.meterValue < 0)
Game.meterValue = 0;
if (Game.wasTapped()) {
Game.meterValue += 80;
Game.playSound(14, false);
}
}
// Clamps the meter to 0..500; reaching 500 locks input and starts the drain that leads to the
// draw.
if ((Game.meterValue = Game.meterValue < 0 ? 0 : Game.meterValue > 500 ? 500 : Game.meterValue) >= 500) {
FormWidgets.setWidgetActive(60, 8, false);
Game.meterFull = true;
}
}
if (event == 3) {
// Animation speed scales with the fill; a full meter of 500 runs at frameTime.
FormWidgets.animateWidget(60, 6, Game.frameTime * Game.meterValue / 500);
FormWidgets.animateWidget(60, 8, Game.frameTime / 8);
}
if (event == 5) {
switch (key) {
case 3:
if (Game.lastKey != 11 && Game.lastKey != 5) {
Game.playSound(19, false);
Game.showMessage(1, Game.getText(27), 34);
}
break;
default:
break;
}
}
}
public static void handleOptionsScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(10, true);
FormWidgets.setText(13, 2, Game.messageText);
Game.playSound(6, false);
}
if (event == 5) {
switch (key) {
case 3:
case 4:
Game.playSound(7, false);
ScreenController.closeScreen(Game.currentScreen);
if (Game.slotTable[0][2] >= 0) {
ScreenController.resetGame(key == 3);
if (key == 3)
Game.actionConfirmed = true;
}
ScreenController.returnToTitle();
break;
default:
break;
}
}
}
/**
 * Clamped at zero so extra closes cannot drive the counter negative and throw off later opens.
 */
public static void decrementWaitTimer() {
if (--Game.waitTimer <= 0)
Game.waitTimer = 0;
}
public static void refreshResourceLabels() {
PetRecord root = PetManager.getRoot();
FormWidgets.setText(4, 3, Game.formatNumber(root.values[1], Game.numberLocale, "\u00a0"));
FormWidgets.setText(4, 4, Game.formatNumber(root.values[2], Game.numberLocale, "\u00a0"));
}
/**
 * Returns -1 when petId has no record; that value lands in the pet's stage field.
 */
public static int getStoredPetStage(int petId) {
for (int i = 0; i < Game.petStatus.length; i++) {
if (Game.petStatus[i][0] == petId) {
return Game.petStatus[i][1];
}
}
return -1;
}
/**
 * Scans petTable by the id in column 14 and returns the first match; -1 means the id is unknown.
 */
public static int getItemAttribute(int petId, int column) {
for (int i = 0; i < Game.petTable.length; i++) {
if (Game.petTable[i][14] == petId) {
return Game.petTable[i][column];
}
}
return -1;
}
/**
 * Linear search returning the first row whose column 14 holds petId, or -1.
 */
public static int getItemIndexById(int petId) {
for (int i = 0; i < Game.petTable.length; i++) {
if (Game.petTable[i][14] == petId) {
return i;
}
}
return -1;
}
static void enterScene(int petId, int area, int slot, int mode) {
Game.selectedPetId = petId;
Game.sceneMode = mode;
Game.setFormVisible(32, true, false, 0);
int icon = getItemAttribute(Game.selectedPetId, 1);
int frame = getItemAttribute(Game.selectedPetId, 2);
int nameId = getItemAttribute(Game.selectedPetId, 0);
FormWidgets.setProperty(38, 3, 5, icon);
FormWidgets.setIcon(38, 3, frame);
FormWidgets.setText(38, 13, Game.getText(nameId));
PetRecord node = PetManager.getNode(area, slot, 0);
String stageName;
switch (node.children[0].values[3]) {
case 0:
stageName = Game.getText(115);
break;
case 1:
stageName = Game.getText(116);
break;
case 2:
stageName = Game.getText(117);
break;
default:
stageName = "NOTMATCH";
break;
}
FormWidgets.setText(38, 14, stageName);
switch (node.children[0].values[3]) {
case 0:
FormWidgets.setProperty(38, 2, 5, 6);
FormWidgets.setProperty(38, 2, 6, 0);
FormWidgets.setProperty(38, 20, 9, 0);
break;
case 1:
FormWidgets.setProperty(38, 2, 5, 6);
FormWidgets.setProperty(38, 2, 6, 1);
FormWidgets.setProperty(38, 20, 9, 0);
break;
case 2:
FormWidgets.setProperty(38, 2, 5, 6);
FormWidgets.setProperty(38, 2, 6, 2);
FormWidgets.setProperty(38, 20, 9, 1);
break;
default:
break;
}
FormWidgets.setSelectable(38, 15, node.children[0].values[10] >= 0);
if (Game.sceneMode == 1) {
MenuHelper.refresh();
Game.playSound(15, false);
if (ScreenController.isExtendedMode())
FormWidgets.setSelectable(38, 11, false);
FormWidgets.setSelectable(38, 12, false);
FormWidgets.setSelectable(38, 15, false);
Game.sceneTimer = 0;
}
if (FormWidgets.isSelectable(38, 15))
Game.focusOrder = new int[] { 12, 15 };
else
Game.focusOrder = new int[] { 12 };
// values[7] is split into tens and units digits, each added as a frame offset; progress 37 shows
// frames base+3 and base+7, so values of 100 or more overflow the tens frame.
FormWidgets.setProperty(38, 18, 6, Game.formLayout[38][18][6] + node.children[0].values[7] / 10);
FormWidgets.setProperty(38, 19, 6, Game.formLayout[38][19][6] + node.children[0].values[7] % 10);
int barWidth = Game.formLayout[38][5][15] - Game.formLayout[38][5][14];
// The bar fills in proportion to progress over the threshold in attribute 17; a zero threshold
// would divide by zero.
FormWidgets.setProgress(38, 5, node.children[0].values[7] * barWidth / getItemAttribute(Game.selectedPetId, 17));
}
private static void resetCurrentItemTimer() {
Game.setFormVisible(18, false, false, 0);
Game.taskInfo[Game.selectedTask][9] = 0;
}
/**
 * The category 1 table holds 4 items per row, unlike the 5 in the other categories.
 */
static int getSelectedCategory1Item() {
int row = Game.selectedIndex / 4;
int column = 5 + Game.selectedIndex % 4;
return Game.category1Items[row][column];
}
/**
 * Each table row is {value, threshold} with thresholds ascending; a roll maps to the row whose
 * threshold is the greatest one not above it. For thresholds 0, 40, 80, a roll of 55 returns the
 * second row's value and 95 the last.
 */
private static int lookupTableValue(int table, int roll) {
byte[][] rows = null;
switch (table) {
case 0:
rows = Game.rewardTable0;
break;
case 1:
rows = Game.rewardTable1;
break;
case 2:
rows = Game.rewardTable2;
break;
default:
break;
}
// A table id outside 0..2 leaves rows null and this loop throws NullPointerException.
for (int i = 0; i < rows.length; i++) {
if (i != rows.length - 1) {
if (roll >= rows[i][1] && roll < rows[i + 1][1])
return rows[i][0];
}
else if (roll >= rows[i][1])
return rows[i][0];
}
// Only reached when the roll is below the first threshold; callers treat a negative result as "no
// entry" and reroll.
return -1;
}
public static void incrementWaitTimer() {
Game.waitTimer++;
}
public static void loadPetStatus() {
String recordName = "PETSTATUS" + Game.saveRoot.values[1];
byte[] data = null;
// In basic mode the record is never read, so status always falls back to fresh defaults.
if (ScreenController.isExtendedMode())
data = Game.loadRecord(recordName);
// Reading starts after the 4-byte header that savePetStatus writes first; the count sits at offset
// 4 and each later read pre-increments offset.
int offset = 4;
if (data != null && ScreenController.isExtendedMode()) {
Game.petStatus = new byte[Game.readByte(data, 4)][];
for (int i = 0; i < Game.petStatus.length; i++) {
offset++;
Game.petStatus[i] = new byte[Game.readByte(data, offset)];
for (int j = 0; j < Game.petStatus[i].length; j++) {
offset++;
Game.petStatus[i][j] = Game.readByte(data, offset);
}
}
return;
}
// Reached when the record is absent or extended mode is off; this discards any saved stages and
// progress.
initPetRecords();
}
/**
 * Uses the first of the 7 slots whose timer has run out; returns false and drops the text when all
 * are busy.
 */
static boolean spawnFloatingText(String text, int duration, int x, int y, int extra) {
for (int i = 0; i < 7; i++) {
if (Game.textTimers[i] <= 0) {
Game.textStrings[i] = text;
Game.textTimers[i] = duration;
// Stored in 8.8 fixed point to match updateActiveTimers.
Game.textX[i] = x << 8;
Game.textY[i] = y << 8;
Game.textVelX[i] = 0;
// Floating text only rises; it has no horizontal drift.
Game.textVelY[i] = -60;
return true;
}
}
return false;
}
static void setActiveView(int view, boolean flag) {
Game.resetView();
Game.activeView = view;
Game.activeViewFlag = flag;
}
/**
 * Bit 0x40 is set and bit 0x80 cleared on the same widget list on open; 0x80 marks a widget
 * already handled this frame, and event 3 clears it again while a full redraw is pending.
 */
public static void handleFightScreen(int event, int key) {
if (event == 0) {
Game.widgetFlags[59][2] |= 0x40;
Game.widgetFlags[59][3] |= 0x40;
Game.widgetFlags[59][32] |= 0x40;
Game.widgetFlags[59][37] |= 0x40;
Game.widgetFlags[59][36] |= 0x40;
Game.widgetFlags[59][1] |= 0x40;
Game.widgetFlags[59][28] |= 0x40;
Game.widgetFlags[59][19] |= 0x40;
Game.widgetFlags[59][22] |= 0x40;
Game.widgetFlags[59][25] |= 0x40;
Game.widgetFlags[59][2] &= ~0x80;
Game.widgetFlags[59][3] &= ~0x80;
Game.widgetFlags[59][32] &= ~0x80;
Game.widgetFlags[59][37] &= ~0x80;
Game.widgetFlags[59][36] &= ~0x80;
Game.widgetFlags[59][1] &= ~0x80;
Game.widgetFlags[59][28] &= ~0x80;
Game.widgetFlags[59][19] &= ~0x80;
Game.widgetFlags[59][22] &= ~0x80;
Game.widgetFlags[59][25] &= ~0x80;
Game.needsFullRedraw = true;
Game.needsFocusUpdate = true;
Game.redrawAll = true;
if (FormWidgets.isActive(59, 20)) {
FormWidgets.setWidgetActive(59, 20, false);
FormWidgets.setWidgetActive(59, 23, false);
FormWidgets.setWidgetActive(59, 26, false);
}
FormWidgets.setSelectable(59, 19, true);
FormWidgets.setSelectable(59, 22, false);
FormWidgets.setSelectable(59, 25, false);
Game.fightPage = 0;
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
incrementBusyTimer();
FormWidgets.pushFocus();
incrementWaitTimer();
FormWidgets.setIcon(59, 20, getTierCost(0) == 0 ? 0 : 2);
FormWidgets.setIcon(59, 23, getTierCost(1) == 0 ? 0 : 2);
FormWidgets.setIcon(59, 26, getTierCost(2) == 0 ? 0 : 2);
// A stat index of 0 shows label 281 and disables the tier 0 cost widget.
if (getStatIndex(0) != 0)
FormWidgets.setLabel(59, 19, FormWidgets.formatValue(getStatIndex(0)));
else {
FormWidgets.setWidgetActive(59, 20, false);
FormWidgets.setLabel(59, 19, Game.getText(281));
}
FormWidgets.setLabel(59, 22, FormWidgets.formatValue(getStatIndex(1)));
FormWidgets.setLabel(59, 25, FormWidgets.formatValue(getStatIndex(2)));
Game.setFormFocus(0, true, 0);
Game.setFormFocus(1, false, 0);
Game.setFormFocus(2, false, 0);
Game.setFormFocus(0, true, 0);
updateAllEntities();
}
if (event == 2) {
FormWidgets.setHighlighted(59, 19, Game.currentForm == 0);
FormWidgets.setHighlighted(59, 22, Game.currentForm == 1);
FormWidgets.setHighlighted(59, 25, Game.currentForm == 2);
if (Game.flags[5] || Game.flags[1]) {
FormWidgets.setHighlighted(59, 19, false);
FormWidgets.setHighlighted(59, 22, false);
FormWidgets.setHighlighted(59, 25, false);
}
PetRecord root;
if ((root = PetManager.getRoot()).values[75] > 0) {
FormWidgets.setLabel(59, 19, Game.formatTime(root.values[75], true));
FormWidgets.setWidgetActive(59, 20, false);
if (Game.currentForm == 0 && Game.fightPage == 0) {
FormWidgets.setTextOffset(59, 19, 0, 0);
}
}
else if (getStatIndex(0) == 0) {
FormWidgets.setWidgetActive(59, 20, false);
FormWidgets.setLabel(59, 19, Game.getText(281));
if (Game.currentForm == 0 && Game.fightPage == 0) {
FormWidgets.setTextOffset(59, 19, 0, 0);
}
}
else
FormWidgets.setLabel(59, 19, "" + getStatIndex(0));
}
if (event == 3 && Game.needsFullRedraw) {
Game.widgetFlags[59][2] &= ~0x80;
Game.widgetFlags[59][3] &= ~0x80;
Game.widgetFlags[59][32] &= ~0x80;
Game.widgetFlags[59][37] &= ~0x80;
Game.widgetFlags[59][36] &= ~0x80;
Game.widgetFlags[59][1] &= ~0x80;
Game.widgetFlags[59][28] &= ~0x80;
Game.widgetFlags[59][19] &= ~0x80;
Game.widgetFlags[59][22] &= ~0x80;
Game.widgetFlags[59][25] &= ~0x80;
}
if (event == 4) {
if (Game.flags[5])
FormWidgets.drawWidget(59, 0, 0, 0);
int offset0 = 0;
int offset1 = 0;
int offset2 = 0;
int rightEdge;
int leftEdge;
// Each tier panel sits 120 units from the centre; the visible page is at 0 and the other two sit
// at plus or minus 120.
if (Game.fightPage == 0) {
offset1 += 120;
offset2 -= 120;
rightEdge = 240;
leftEdge = -240;
}
else if (Game.fightPage == 1) {
offset0 -= 120;
offset2 += 120;
leftEdge = -240;
rightEdge = 240;
}
else {
offset0 += 120;
offset1 -= 120;
rightEdge = 240;
leftEdge = -240;
}
// Direction 1 slides back toward 0 from a positive offset, 2 from a negative one, 10 units a
// frame; an extra panel is drawn at the edge the view is sliding into.
if (Game.slideDirection > 0) {
if (Game.slideDirection == 1) {
if (Game.slideOffset <= 0) {
Game.slideOffset = 0;
Game.slideDirection = 0;
}
else
Game.slideOffset -= 10;
offset0 += Game.slideOffset;
offset1 += Game.slideOffset;
offset2 += Game.slideOffset;
leftEdge = -240 + Game.slideOffset;
rightEdge = 240 + Game.slideOffset;
}
else {
if (Game.slideOffset >= 0) {
Game.slideOffset = 0;
Game.slideDirection = 0;
}
else
Game.slideOffset += 10;
offset0 += Game.slideOffset;
offset1 += Game.slideOffset;
offset2 += Game.slideOffset;
leftEdge = -240 + Game.slideOffset;
rightEdge = 240 + Game.slideOffset;
}
}
if (Game.fightPage == 0) {
if (Game.slideDirection == 1)
Game.drawTierPanel1(leftEdge);
if (Game.slideDirection == 2)
Game.drawTierPanel2(rightEdge);
Game.drawTierPanel1(offset1);
Game.drawTierPanel2(offset2);
Game.drawTierPanel0(offset0);
if (Game.needsFocusUpdate) {
FormWidgets.requestFocus(59, 20);
Game.needsFocusUpdate = false;
}
}
else if (Game.fightPage == 1) {
if (Game.slideDirection == 1)
Game.drawTierPanel2(leftEdge);
if (Game.slideDirection == 2)
Game.drawTierPanel0(rightEdge);
Game.drawTierPanel2(offset2);
Game.drawTierPanel0(offset0);
Game.drawTierPanel1(offset1);
if (Game.needsFocusUpdate) {
FormWidgets.requestFocus(59, 23);
Game.needsFocusUpdate = false;
}
}
else {
if (Game.slideDirection == 1)
Game.drawTierPanel0(leftEdge);
if (Game.slideDirection == 2)
Game.drawTierPanel1(rightEdge);
Game.drawTierPanel0(offset0);
Game.drawTierPanel1(offset1);
Game.drawTierPanel2(offset2);
if (Game.needsFocusUpdate) {
FormWidgets.requestFocus(59, 26);
Game.needsFocusUpdate = false;
}
}
// Only reached for direction 2; the offset is set to 120 once the slide has reached or passed
// zero.
if (Game.slideDirection > 1 && Game.slideOffset >= 0)
Game.slideOffset = 120;
if (!Game.flags[3] && !Game.flags[2] && Game.redrawFrames < 0)
Game.redrawAll = false;
if (Game.redrawFrames >= 0) {
Game.redrawAll = true;
Game.redrawFrames--;
}
if (!Game.flags[5] && !Game.flags[1]
&& (Game.widgetFlags[59][37] & 0x80) == 0
&& (Game.widgetFlags[59][36] & 0x80) == 0) {
FormWidgets.requestFocus(59, 37);
FormWidgets.requestFocus(59, 36);
Game.widgetFlags[59][37] |= 0x80;
Game.widgetFlags[59][36] |= 0x80;
}
// Repaints only the two 20x30 strips at the screen sides, then restores the saved clip each time
// so later drawing is not cut off.
if (Game.flags[5] || Game.flags[1]) {
int clipX = Game.getClipX(Game.clipRect);
int clipY = Game.getClipY(Game.clipRect);
int clipWidth = Game.getClipWidth(Game.clipRect);
int clipHeight = Game.getClipHeight(Game.clipRect);
Game.setClip(Game.clipRect, 0, 50, 20, 30);
FormWidgets.drawWidget(59, 0, 0, 0);
Game.setClip(Game.clipRect, clipX, clipY, clipWidth, clipHeight);
int rightX = Game.screenWidth - 20;
Game.setClip(Game.clipRect, rightX, 50, 20, 30);
FormWidgets.drawWidget(59, 0, 0, 0);
Game.setClip(Game.clipRect, clipX, clipY, clipWidth, clipHeight);
}
if (Game.needsFullRedraw) {
Game.repaintForm(4, 0, 0);
Game.needsFullRedraw = false;
}
}
if (event == 5) {
switch (key) {
case 3:
Game.playSound(7, false);
Game.setFormFocus(Game.currentForm, false, 0);
ScreenController.closeScreen(Game.currentScreen);
updateAllEntities();
break;
case 19:
Game.widgetFlags[59][19] &= ~0x80;
Game.widgetFlags[59][22] &= ~0x80;
Game.widgetFlags[59][25] &= ~0x80;
Game.needsFocusUpdate = true;
if (PetManager.getRoot().values[75] > 0) {
Game.playSound(19, false);
break;
}
// Tier 0 is blocked while the cooldown is running, and also while its widget is still pressed.
if (Game.canAfford(getTierCost(0), getStatIndex(0), true) && !FormWidgets.isPressed(59, 19)) {
ScreenController.closeScreen(Game.currentScreen);
Game.rewardTier = 0;
Game.setFormVisible(37, true, false, 0);
Game.closeDialog();
Game.lastKey = -1;
Game.playSound(13, false);
}
break;
case 22:
Game.widgetFlags[59][19] &= ~0x80;
Game.widgetFlags[59][22] &= ~0x80;
Game.widgetFlags[59][25] &= ~0x80;
Game.needsFocusUpdate = true;
if (Game.canAfford(getTierCost(1), getStatIndex(1), true)) {
ScreenController.closeScreen(Game.currentScreen);
Game.rewardTier = 1;
Game.setFormVisible(37, true, false, 0);
Game.playSound(20, false);
Game.previousForm = Game.currentForm;
Game.closeDialog();
Game.lastKey = -1;
}
break;
case 25:
Game.widgetFlags[59][19] &= ~0x80;
Game.widgetFlags[59][22] &= ~0x80;
Game.widgetFlags[59][25] &= ~0x80;
Game.needsFocusUpdate = true;
if (Game.canAfford(getTierCost(2), getStatIndex(2), true)) {
ScreenController.closeScreen(Game.currentScreen);
Game.rewardTier = 2;
Game.setFormVisible(37, true, false, 0);
Game.playSound(20, false);
Game.previousForm = Game.currentForm;
Game.closeDialog();
Game.lastKey = -1;
}
break;
case 29:
FormWidgets.setSelectable(59, 36, false);
FormWidgets.setSelectable(59, 37, false);
FormWidgets.setSelectable(59, 3, false);
FormWidgets.setWidgetVisible(59, 32, false);
Game.showMessage(0, Game.getText(499), -1);
Game.closeDialog();
Game.lastKey = -1;
break;
case 30:
FormWidgets.setSelectable(59, 36, false);
FormWidgets.setSelectable(59, 37, false);
FormWidgets.setSelectable(59, 3, false);
FormWidgets.setWidgetVisible(59, 32, false);
Game.showMessage(0, Game.getText(500), -1);
Game.closeDialog();
Game.lastKey = -1;
break;
case 31:
FormWidgets.setSelectable(59, 36, false);
FormWidgets.setSelectable(59, 37, false);
FormWidgets.setSelectable(59, 3, false);
FormWidgets.setWidgetVisible(59, 32, false);
Game.showMessage(0, Game.getText(501), -1);
Game.closeDialog();
Game.lastKey = -1;
break;
default:
break;
}
}
if (event == 1) {
decrementBusyTimer();
FormWidgets.popFocus();
decrementWaitTimer();
Game.setFormVisible(47, true, false, 0);
}
}
static void enterFightScreen(int category, int item) {
Game.infoCategory = category;
Game.infoItem = item;
Game.setFormVisible(29, true, false, 0);
}
public static void handleFoodScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
incrementBusyTimer();
FormWidgets.pushFocus();
incrementWaitTimer();
FormWidgets.setText(70, 4, Game.getText(461 + Game.bonusIndex));
int value = Game.bonusTable[Game.bonusIndex][1];
FormWidgets.setText(70, 8, FormWidgets.formatValue(Game.bonusTable[Game.bonusIndex][2]));
FormWidgets.setText(70, 9, FormWidgets.formatValue(value));
FormWidgets.setText(70, 13, Game.getText(473 + Game.bonusIndex));
FormWidgets.setIcon(70, 12, Game.bonusIndex);
Game.blinkTimer = 0;
}
if (event == 2) {
if (Game.blinkTimer >= 1000)
FormWidgets.setWidgetVisible(70, 5, (System.currentTimeMillis() & 0x200L) != 0L);
else
Game.blinkTimer += Game.frameTime;
}
if (event == 5 && (key == 14 || Game.lastKey == 11 || Game.lastKey == 5)) {
ScreenController.closeScreen(Game.currentScreen);
Game.playSound(6, false);
Game.applyBonus();
Game.lastKey = -1;
Game.closeDialog();
decrementBusyTimer();
decrementWaitTimer();
}
if (event == 1) {
Game.setFormVisible(30, false, false, 0);
decrementBusyTimer();
FormWidgets.popFocus();
decrementWaitTimer();
}
}
/**
 * Same zero clamp as the wait counter; open and close handlers are meant to pair increments with
 * decrements.
 */
public static void decrementBusyTimer() {
if (--Game.busyTimer <= 0)
Game.busyTimer = 0;
}
static void showPetName(int page) {
if (page == 0) {
String text;
int marker;
if ((marker = (text = Game.getText(656)).indexOf('%')) != -1)
text = text.substring(0, marker) + Game.playerName + text.substring(marker + 1);
FormWidgets.setText(28, 6, text);
}
else
FormWidgets.setText(28, 6, Game.getText(page + 656));
FormWidgets.setText(28, 4, (page + 1) + "/" + 32);
}
static boolean isNotPetIndex2(int index) {
if (index != 2)
return true;
return false;
}
/**
 * Drops rows whose first column is -1. The input array itself is returned when nothing is dropped,
 * so callers must not assume a copy. Assumes at least one row and equal row lengths.
 */
static int[][] removeDisabledRows(int[][] rows) {
int disabled = 0;
for (int i = 0; i < rows.length; i++) {
if (rows[i][0] == -1)
disabled++;
}
int[][] result;
if (disabled > 0) {
// Sizes every row from rows[0].length, so a longer row later in the input would overflow its copy.
result = new int[rows.length - disabled][rows[0].length];
int target = 0;
for (int i = 0; i < rows.length; i++) {
if (rows[i][0] != -1) {
int column = 0;
for (int j = 0; j < rows[i].length; j++) {
result[target][column] = rows[i][j];
column++;
}
target++;
}
}
}
else
result = rows;
return result;
}
/**
 * Only acts when the slot node is occupied (values[1] == 1); the progress counter and stats are
 * updated either way.
 */
public static void addPetProgress(int area, int slot, int petId, int amount) {
PetRecord node;
if ((node = PetManager.getNode(area, slot, 0)).values[1] == 1) {
// Stage 2 is final, so progress stops growing once reached.
if (node.children[0].values[3] != 2)
node.children[0].values[7] += amount;
// Stage 0 to 1 carries the surplus forward: with a threshold of 100 and progress 130, the pet
// moves to stage 1 with progress 30.
if (node.children[0].values[3] == 0 && node.children[0].values[7] >= getItemAttribute(petId, 17)) {
node.children[0].values[3] = 1;
node.children[0].values[7] = node.children[0].values[7] - getItemAttribute(petId, 17);
pushEvent(petId, area, slot);
ScreenController.logEvent(21, petId, -1, -1);
PetManager.trackStat(2, 0);
}
else if (node.children[0].values[3] == 1 && node.children[0].values[7] >= getItemAttribute(petId, 17)) {
node.children[0].values[3] = 2;
node.children[0].values[7] = getItemAttribute(petId, 17);
pushEvent(petId, area, slot);
ScreenController.logEvent(12, petId, -1, -1);
PetManager.trackStat(3, 0);
}
// Mirrors stage and progress into petStatus so a pet placed again later resumes where it was. Both
// are narrowed to byte, so values above 127 wrap.
int stage = node.children[0].values[3];
int stageOwner = petId;
for (int i = 0; i < Game.petStatus.length; i++) {
if (Game.petStatus[i][0] == stageOwner)
Game.petStatus[i][1] = (byte) stage;
}
int progress = node.children[0].values[7];
int progressOwner = stageOwner;
for (int i = 0; i < Game.petStatus.length; i++) {
if (Game.petStatus[i][0] == progressOwner)
Game.petStatus[i][2] = (byte) progress;
}
}
Game.progressCounter++;
PetManager.updateStats();
}
/**
 * The origin is always reset to 0,0; only the extent changes.
 */
static void setCursorPosition(int width, int height) {
Game.viewBounds[0] = 0;
Game.viewBounds[1] = 0;
Game.viewBounds[2] = width;
Game.viewBounds[3] = height;
}
/**
 * When the slot is empty a new pet record is built; otherwise the current pet goes back to
 * inventory and its record is reused, with its sprite released and a new one allocated.
 */
static void placeSelectedPet() {
updateAllEntities();
System.gc();
int itemId = Game.selectedItemId;
Game.placingMode = false;
if (!ScreenController.isExtendedMode())
Game.placedInBasicMode = true;
else
Game.placedInExtendedMode = true;
PetManager.takeFromInventory(1, itemId);
int area = Game.selectedArea;
int slot = Game.selectedSlot;
int targetArea = area;
int petIndex = itemId;
PetRecord node = PetManager.getNode(targetArea, slot, 0);
Game.playSound(11, false);
if (node.values[1] == 0) {
short tablePetId = Game.petTable[petIndex][14];
int slotIndex = slot;
int areaIndex = targetArea;
short petId = tablePetId;
PetRecord slotNode = PetManager.getRoot().children[areaIndex].children[0].children[slot];
PetRecord holder = null;
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 5)
holder = slotNode.children[i];
}
PetRecord pet;
(pet = new PetRecord()).type = 8;
pet.values = new int[11];
// New ids are one past the current highest id of type 8 in the save tree.
pet.values[0] = PetRecord.nextId(Game.saveRoot, 8) + 1;
pet.values[1] = petId;
pet.values[2] = PetManager.allocateSprite(petId, 0);
int[] position = Game.getSlotPosition(areaIndex, slotIndex, 0, null);
Game.petSprites[pet.values[2]].x = position[0];
Game.petSprites[pet.values[2]].y = position[1];
Game.petSprites[pet.values[2]].setLocation(areaIndex, slotIndex);
// Stage and progress come from petStatus, so a pet placed again keeps what it earned before; an
// unknown id gives -1 for both.
pet.values[3] = getStoredPetStage(petId);
pet.values[4] = -1;
pet.values[5] = 0;
pet.values[6] = getItemIndexById(petId);
pet.values[7] = getStoredPetProgress(petId);
pet.values[8] = 0;
pet.values[9] = 0;
pet.values[10] = -1;
// Assumes the slot has a type-5 holder child; without one, holder stays null and this line throws.
holder.addChild(pet);
holder.values[1] = 1;
updatePetSprites(areaIndex, slotIndex);
Game.petSprites[pet.values[2]].setAccessory(pet.values[10]);
PetManager.updateStats();
Game.petSprites[pet.values[2]].setState(5, 1);
if (PetManager.getAreaSize(Game.selectedArea) == 4) {
PetManager.activateSlot(5, Game.selectedArea);
PetManager.activateSlot(6, Game.selectedArea);
}
}
else {
PetManager.returnToInventory(1, node.children[0].values[6]);
Game.refreshItemCount(1, node.children[0].values[6]);
// Releases the equipped accessory of the outgoing pet before its record is overwritten.
unassignCurrentItem();
short tablePetId = Game.petTable[petIndex][14];
int slotIndex = slot;
int areaIndex = targetArea;
short petId = tablePetId;
PetRecord slotNode = PetManager.getRoot().children[areaIndex].children[0].children[slot];
PetRecord holder = null;
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 5)
holder = slotNode.children[i];
}
PetRecord pet = holder.children[0];
Game.petSprites[pet.values[2]].release();
pet.values[1] = petId;
pet.values[2] = PetManager.allocateSprite(petId, 0);
int[] position = Game.getSlotPosition(areaIndex, slotIndex, 0, null);
Game.petSprites[pet.values[2]].x = position[0];
Game.petSprites[pet.values[2]].y = position[1];
Game.petSprites[pet.values[2]].setLocation(areaIndex, slotIndex);
pet.values[3] = getStoredPetStage(petId);
pet.values[4] = -1;
pet.values[5] = 0;
pet.values[6] = getItemIndexById(petId);
pet.values[7] = getStoredPetProgress(petId);
pet.values[9] = 0;
pet.values[10] = -1;
updatePetSprites(areaIndex, slotIndex);
Game.petSprites[pet.values[2]].setAccessory(pet.values[10]);
PetManager.updateStats();
Game.petSprites[pet.values[2]].setState(5, 1);
}
int currentArea = Game.selectedArea;
PetRecord areaNode = PetManager.getRoot().children[currentArea].children[0];
// In areas of 2 or 4 slots, filling both slots of a pair spawns that pair's bonus, unless the
// pair's node 4 is already marked.
switch (PetManager.getAreaSize(currentArea)) {
case 2: {
PetRecord first = PetManager.getNode(currentArea, 0, 0);
PetRecord second = PetManager.getNode(currentArea, 1, 0);
if (PetManager.getNode(currentArea, 0, 4).values[1] == 0 && first.values[1] == 1 && second.values[1] == 1)
PetManager.spawnBonus(PetManager.getData(0, areaNode.values[1], 14), currentArea, 0);
break;
}
case 4: {
PetRecord first = PetManager.getNode(currentArea, 0, 0);
PetRecord second = PetManager.getNode(currentArea, 1, 0);
if (PetManager.getNode(currentArea, 0, 4).values[1] == 0 && first.values[1] == 1 && second.values[1] == 1)
PetManager.spawnBonus(PetManager.getData(0, areaNode.values[1], 14), currentArea, 0);
PetRecord third = PetManager.getNode(currentArea, 2, 0);
PetRecord fourth = PetManager.getNode(currentArea, 3, 0);
if (PetManager.getNode(currentArea, 2, 4).values[1] == 0 && third.values[1] == 1 && fourth.values[1] == 1)
PetManager.spawnBonus(PetManager.getData(0, areaNode.values[1], 14), currentArea, 2);
break;
}
default:
break;
}
System.gc();
PetManager.saveState();
}
public static void handleBoardScreen(int event) {
if (event == 0) {
switch (Game.formLayout[60][5][6]) {
case 0:
FormWidgets.setProperty(64, 11, 6, 0);
FormWidgets.setProperty(64, 13, 6, 0);
break;
case 6:
FormWidgets.setProperty(64, 11, 6, 6);
FormWidgets.setProperty(64, 13, 6, 2);
break;
case 7:
FormWidgets.setProperty(64, 11, 6, 7);
FormWidgets.setProperty(64, 13, 6, 2);
break;
default:
break;
}
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
incrementBusyTimer();
FormWidgets.pushFocus();
FormWidgets.resetForm(Game.currentScreen);
Game.introRunning = true;
Game.playSound(18, false);
FormWidgets.setWidgetActive(64, 2, false);
FormWidgets.setWidgetActive(64, 3, false);
FormWidgets.setWidgetActive(64, 4, false);
FormWidgets.setWidgetActive(64, 5, false);
FormWidgets.setWidgetActive(64, 6, false);
FormWidgets.setWidgetActive(64, 7, false);
FormWidgets.setWidgetActive(64, 17, false);
FormWidgets.setWidgetVisible(64, 16, false);
FormWidgets.setWidgetVisible(64, 8, false);
Game.blinkTimer = 1000;
if (Game.rewardPetId >= 0) {
int petId = Game.rewardPetId;
SpriteFactory.loadBank(0);
SpriteFactory.loadBank(1);
SpriteFactory.unloadBank(2);
SpriteFactory.unloadBank(3);
SpriteFactory.unloadBank(4);
(Game.rewardActor = Game.createPetActor(petId, 3, false)).setPosition(Game.formLayout[64][17][2], Game.formLayout[64][17][3]);
Game.rewardActor.start();
}
FormWidgets.setWidgetActive(64, 17, false);
if (Game.rewardPetId >= 0) {
String prefix = Game.getText(260);
String petName = "\\2" + Game.getText(getItemAttribute(Game.rewardPetId, 0));
String spacedPrefix = prefix + " ";
FormWidgets.setText(64, 16, spacedPrefix + petName);
}
else {
FormWidgets.setProperty(64, 17, 5, 4);
FormWidgets.setProperty(64, 17, 6, -1);
FormWidgets.setProperty(64, 17, 7, 25);
FormWidgets.setText(64, 16, Game.getText(306).toUpperCase());
FormWidgets.setText(64, 16, Game.getText(260) + " \\2" + Game.getText(261));
Game.setFormDimmed(Game.currentScreen, true);
}
if (Game.mascot == null)
Game.mascot = new Actor(Game.spriteData[45], 0, 0);
Game.mascot.setAnimation(0, -1);
Actor mascot = Game.mascot;
short startX = Game.formLayout[64][17][2];
Actor target = mascot;
mascot.posX = startX;
target.posY = 0;
switch (Game.rewardTier) {
case 0:
Game.mascot.palette = 0;
break;
case 1:
Game.mascot.palette = 2;
break;
case 2:
Game.mascot.palette = 3;
break;
default:
break;
}
for (int i = 0; i < 5; i++) {
int widget = i + 9;
if (FormWidgets.getIcon(64, widget) < 0 && widget == 13) {
if (Game.rewardTier != 2 && Game.rewardTier != 1)
FormWidgets.setIcon(64, 13, 0);
else
FormWidgets.setIcon(64, 13, 2);
}
}
}
if (event == 1) {
Game.setFormVisible(37, false, false, 0);
Game.setFormFocus(Game.currentForm, false, 0);
decrementBusyTimer();
FormWidgets.popFocus();
resetMessageQueue();
if (Game.rewardPetId >= 0) {
SpriteFactory.freeBank(2);
SpriteFactory.freeBank(3);
SpriteFactory.freeBank(4);
SpriteFactory.freeBank(5);
SpriteFactory.unloadBank(0);
SpriteFactory.unloadBank(1);
SpriteFactory.loadBank(2);
SpriteFactory.loadBank(3);
SpriteFactory.loadBank(4);
Game.rewardActor = null;
}
}
if (event == 3 && !Game.introRunning)
Game.animateForm(Game.currentScreen, Game.frameTime / 3);
if (event == 2) {
if (Game.introRunning) {
Game.mascot.update(Game.frameTime / 2);
Game.mascot.posY += 10;
short landingY = Game.formLayout[64][17][3];
if (Game.mascot.posY > landingY) {
Game.introRunning = false;
if (Game.rewardTier == 1)
Game.mascot.setAnimation(2, 1);
else if (Game.rewardTier == 2)
Game.mascot.setAnimation(3, 1);
else
Game.mascot.setAnimation(1, 1);
Actor mascot = Game.mascot;
short endX = Game.formLayout[64][17][2];
short endY = Game.formLayout[64][17][3];
short newX = endX;
Actor target = mascot;
mascot.posX = newX;
target.posY = endY;
Game.playSound(15, false);
FormWidgets.setWidgetActive(64, 2, true);
FormWidgets.setWidgetActive(64, 3, true);
FormWidgets.setWidgetActive(64, 4, true);
FormWidgets.setWidgetActive(64, 5, true);
FormWidgets.setWidgetActive(64, 6, true);
FormWidgets.setWidgetActive(64, 7, true);
FormWidgets.setWidgetActive(64, 17, Game.rewardPetId < 0);
FormWidgets.setWidgetVisible(64, 16, true);
}
}
if (!Game.introRunning) {
if (Game.blinkTimer > 0)
Game.blinkTimer -= Game.frameTime;
else
FormWidgets.setWidgetVisible(64, 8, (System.currentTimeMillis() & 0x200L) != 0L);
updateActiveTimers();
Game.mascot.update(Game.frameTime);
SpriteFactory.updateAll();
if (Game.returnState == 1)
Game.triggerEffect(Game.counters[36], 5, 0);
}
}
if (event == 4) {
if (Game.introRunning)
Game.mascot.draw();
else {
if (Game.rewardPetId >= 0)
SpriteFactory.drawAll();
Game.mascot.draw();
isInsideViewport(Game.clipRect);
}
}
if (event == 5 && Game.blinkTimer <= 0 && (Game.lastKey == 11 || Game.lastKey == 5 || Game.returnState > 0)) {
if (Game.lastKey == 11 || Game.lastKey == 5) {
if (Game.rewardPetId >= 0) {
Game.focusArea(Game.selectedArea);
Game.mapFlag = false;
Game.targetScroll = PetManager.getAreaOffset(Game.selectedArea) - 120;
}
Game.playSound(6, false);
Game.returnState = 2;
Game.lastKey = -1;
return;
}
ScreenController.closeScreen(Game.currentScreen);
ScreenController.setScreenFlag(37, false);
Game.lastKey = -1;
Game.closeDialog();
if (Game.rewardPetId >= 0)
PetManager.refreshMap();
}
}
public static void setHudVisible(boolean visible) {
// Shows the HUD only on the change from hidden to visible, and only in game state 5 with flag 39
// clear.
int becameVisible = !Game.hudVisible && visible ? 1 : 0;
Game.hudVisible = visible;
if (becameVisible != 0 && Game.gameState == 5 && !Game.flags[39])
Game.showHud();
}
static void confirmPetSelection() {
Game.closeDialog();
Game.lastKey = -1;
int itemId = Game.selectedItemId;
Game.placingMode = false;
Game.dirtyFlags[0] = true;
PetManager.takeFromInventory(2, itemId);
PetRecord node;
// Node 1 holds a type-7 holder with type-10 items; an occupied slot swaps the old item back to
// inventory.
if ((node = PetManager.getNode(Game.selectedArea, Game.selectedSlot, 1)).values[1] == 0) {
int area = Game.selectedArea;
int slot = Game.selectedSlot;
PetRecord slotNode = PetManager.getRoot().children[area].children[0].children[slot];
PetRecord holder = null;
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 7)
holder = slotNode.children[i];
}
PetRecord item;
(item = new PetRecord()).type = 10;
item.values = new int[2];
item.values[0] = PetRecord.nextId(Game.saveRoot, 10) + 1;
item.values[1] = itemId;
holder.addChild(item);
holder.values[1] = 1;
Game.playSound(11, false);
}
else {
Game.playSound(11, false);
PetManager.returnToInventory(2, node.children[0].values[1]);
Game.refreshItemCount(2, node.children[0].values[1]);
node.children[0].values[1] = itemId;
}
PetManager.refreshMap();
PetManager.trackStat(6, 0);
ScreenController.logEvent(38, 2, PetManager.getData(2, itemId, 14), -1);
PetManager.saveState();
}
public static void handleAdoptScreen(int event, int key) {
if (event == 9) {
ScreenController.setupList(52, 53, 3, 1, 5, 4, 6, 0, 8, 9);
Game.openList(7, 1, true);
if (!Game.placingMode) {
Game.listCursor = 0;
Game.listScroll = 0;
}
else if (Game.placingMode) {
Game.listView.scrollTo(4, Game.listCursor, false);
}
}
if (event == 10)
ScreenController.updateList();
if (event == 0) {
Game.pressedKey = -1;
if (!ScreenController.isExtendedMode())
FormWidgets.setWidgetActive(53, 7, false);
else
FormWidgets.setWidgetActive(53, 7, true);
incrementWaitTimer();
incrementBusyTimer();
FormWidgets.pushFocus();
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
}
if (event == 2) {
ScreenController.handleListInput();
if (Game.selectPressed) {
if (isSpecialItem(getSelectedCategory1Item()) && !PetManager.isOwned(1, getSelectedCategory1Item())
&& !PetManager.isPending(1, getSelectedCategory1Item()) && ScreenController.isExtendedMode()) {
updateAllEntities();
ScreenController.confirmSelection();
Game.playSound(13, false);
Game.setFormVisible(39, true, false, 0);
}
else if (!PetManager.isOwned(1, getSelectedCategory1Item())
&& (isSpecialItem(getSelectedCategory1Item()) || PetManager.isLocked(1, getSelectedCategory1Item())
|| PetManager.isPending(1, getSelectedCategory1Item())))
Game.playSound(19, false);
else if (PetManager.isOwned(1, getSelectedCategory1Item()) || PetManager.isAvailable(1, getSelectedCategory1Item())) {
if (PetManager.getData(1, getSelectedCategory1Item(), 5) == 1)
Game.playSound(20, false);
else
Game.playSound(13, false);
if ((PetRecord.countOfType(PetManager.getRoot(), 2) > 0 ? 1 : 0) != 0) {
ScreenController.confirmSelection();
if (Game.cameraMoving) {
if (Game.selectedArea == 0) {
Game.cursorX = 168;
Game.cursorY = 120;
}
else {
Game.cursorX = 1;
Game.cursorY = 120;
}
}
if (Game.swapTarget < 0)
PetManager.startPlacement(2, getSelectedCategory1Item());
else
Game.beginSwap(getSelectedCategory1Item());
Game.cursorMode = 0;
if (!Game.cameraMoving)
PetManager.centerCamera();
}
else if (!PetManager.isOwned(1, getSelectedCategory1Item()))
Game.showConfirmWithTitle(Game.getText(137), 33, Game.getText(131));
}
}
else if (Game.infoMode) {
Game.playSound(6, false);
enterFightScreen(1, getSelectedCategory1Item());
}
}
if (event == 3)
ScreenController.updateList();
if (event == 4) {
int cursor = Game.listCursor;
int itemOffset = Game.listView.getItemOffset(cursor);
short bonus = PetManager.getData(7, cursor / 4, 4);
short nameId = PetManager.getData(7, cursor / 4, 0);
short icon = PetManager.getData(7, cursor / 4, 1);
short frame = PetManager.getData(7, cursor / 4, 2);
FormWidgets.setProperty(52, 1, 5, icon);
FormWidgets.setProperty(52, 1, 6, frame);
FormWidgets.setText(52, 3, Game.getText(nameId));
if (Game.unlockTable[1][cursor / 4][Game.unlockTable[1][cursor / 4].length - 1] == 0) {
String template = Game.getText(587);
Game.formatArgs[0] = "" + Game.getUnlockedCount(7, cursor / 4);
Game.formatArgs[1] = "" + 4;
String progress = FormWidgets.format(template, Game.formatArgs, '%');
FormWidgets.setWidgetVisible(52, 5, true);
FormWidgets.setWidgetActive(52, 9, false);
FormWidgets.setText(52, 5, progress);
FormWidgets.setText(52, 4, Game.getText(129));
}
else {
FormWidgets.setWidgetVisible(52, 5, false);
FormWidgets.setWidgetActive(52, 9, true);
FormWidgets.setText(52, 4, Game.getText(130));
}
FormWidgets.setText(52, 6, "+" + bonus);
int form;
int widget;
boolean active;
if (Game.placingMode && !Game.flags[29]) {
if (ScreenController.isExtendedMode()) {
if (Game.listCursor >= Game.itemCount - 4)
Game.formLayout[52][10][9] = 0;
else if (Game.listCursor >= 4 && Game.listCursor < 8)
FormWidgets.setWidgetActive(52, 11, ScreenController.isExtendedMode());
if (Game.listCursor < 4)
Game.formLayout[52][11][9] = 0;
else if (Game.listCursor < Game.itemCount - 4 && Game.listCursor >= Game.itemCount - 8) {
form = 52;
widget = 10;
active = ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
}
else {
FormWidgets.setWidgetActive(52, 11, ScreenController.isExtendedMode());
form = 52;
widget = 10;
active = ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
}
else {
FormWidgets.setWidgetActive(52, 11, !ScreenController.isExtendedMode());
form = 52;
widget = 10;
active = !ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
FormWidgets.setProperty(52, 12, 6, 23 + Game.listCursor / 4);
// Repaints only while the cursor row lies within the first four visible rows of the list area.
if (itemOffset >= 0 && itemOffset < Game.layoutMetrics[1] + 4 * (Game.listView.rowHeight + Game.listView.rowGap) - Game.listView.rowGap)
Game.repaintForm(52, 0, 0);
Game.setListMode(true);
}
if (event == 1) {
ScreenController.closeScreen(Game.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
FormWidgets.popFocus();
}
}
/**
 * Offsets by half the 240x320 view so that (x, y) lands at the centre.
 */
static void centerViewportAt(int x, int y) {
setViewportOffset(x - 120, y - 160);
}
public static void handleInventoryScreen(int event, int key) {
if (event == 9) {
ScreenController.setupList(44, 45, 3, 1, 4, 5, 6, 0, 8, 9);
Game.openList(10, 4, true);
Game.listView.wrapAround = true;
if (!Game.placingMode)
Game.listCursor = 0;
else if (Game.placingMode) {
Game.listView.scrollTo(5, Game.listCursor, false);
}
}
if (event == 10)
ScreenController.updateList();
if (event == 0) {
Game.pressedKey = -1;
incrementWaitTimer();
incrementBusyTimer();
FormWidgets.pushFocus();
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
}
if (event == 2) {
ScreenController.handleListInput();
if (Game.selectPressed) {
if (!PetManager.isOwned(4, getSelectedCategory4Item())
&& PetManager.isLocked(4, getSelectedCategory4Item()))
Game.playSound(19, false);
else if (PetManager.isOwned(4, getSelectedCategory4Item())
|| PetManager.isAvailable(4, getSelectedCategory4Item())) {
if (hasRequiredBuilding()) {
if (PetManager.getData(4, getSelectedCategory4Item(), 5) == 1)
Game.playSound(20, false);
else
Game.playSound(13, false);
ScreenController.confirmSelection();
if (Game.cameraMoving) {
if (Game.selectedArea == 0) {
Game.cursorX = 168;
Game.cursorY = 120;
}
else {
Game.cursorX = 1;
Game.cursorY = 120;
}
}
PetManager.startPlacement(5, getSelectedCategory4Item());
Game.cursorMode = 0;
Game.cursorSize = 36;
if (!Game.cameraMoving)
PetManager.centerCamera();
}
else
Game.showConfirmWithTitle(Game.getText(139), 30, Game.getText(135));
}
}
else if (Game.infoMode) {
Game.playSound(6, false);
enterFightScreen(4, getSelectedCategory4Item());
}
}
if (event == 3)
ScreenController.updateList();
if (event == 4) {
Game.repaintForm(43, 0, 0);
int cursor = Game.listCursor;
short bonus = PetManager.getData(10, cursor / 5, 4);
short nameId = PetManager.getData(10, cursor / 5, 0);
short icon = PetManager.getData(10, cursor / 5, 1);
short frame = PetManager.getData(10, cursor / 5, 2);
FormWidgets.setProperty(44, 1, 5, icon);
FormWidgets.setProperty(44, 1, 6, frame);
FormWidgets.setText(44, 3, Game.getText(nameId));
if (Game.unlockTable[4][cursor / 5][Game.unlockTable[4][cursor / 5].length - 1] == 0) {
String template = Game.getText(587);
Game.formatArgs[0] = "" + Game.getUnlockedCount(10, cursor / 5);
Game.formatArgs[1] = "" + 5;
String progress = FormWidgets.format(template, Game.formatArgs, '%');
FormWidgets.setWidgetVisible(44, 5, true);
FormWidgets.setText(44, 5, progress);
FormWidgets.setWidgetActive(44, 12, false);
FormWidgets.setText(44, 4, Game.getText(129));
}
else {
FormWidgets.setWidgetVisible(44, 5, false);
FormWidgets.setWidgetActive(44, 12, true);
FormWidgets.setText(44, 4, Game.getText(130));
}
FormWidgets.setText(44, 6, "+" + bonus);
int form;
int widget;
boolean active;
if (Game.placingMode) {
if (ScreenController.isExtendedMode()) {
if (Game.listCursor >= Game.itemCount - 5)
Game.formLayout[44][13][9] = 0;
else if (Game.listCursor >= 5 && Game.listCursor < 10)
Game.formLayout[44][14][9] = 1;
if (Game.listCursor < 5)
Game.formLayout[44][14][9] = 0;
else if (Game.listCursor < Game.itemCount - 5 && Game.listCursor >= Game.itemCount - 10)
Game.formLayout[44][13][9] = 1;
}
else {
FormWidgets.setWidgetActive(52, 11, ScreenController.isExtendedMode());
form = 52;
widget = 10;
active = ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
}
else {
FormWidgets.setWidgetActive(44, 14, !ScreenController.isExtendedMode());
form = 44;
widget = 13;
active = !ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
FormWidgets.setProperty(71, 16, 6, 11 + Game.listCursor % 5);
FormWidgets.setProperty(44, 15, 6, 27 + Game.listCursor / 5);
Game.repaintForm(44, 0, 0);
Game.setListMode(false);
}
if (event == 1) {
ScreenController.closeScreen(Game.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
FormWidgets.popFocus();
}
}
public static void handleHelpScreen(int event, int key) {
if (event == 9) {
ScreenController.setupList(44, 45, 3, 1, 4, 5, 6, 0, 8, 9);
Game.openList(8, 2, true);
Game.listView.wrapAround = true;
if (!Game.placingMode)
Game.listCursor = 0;
else if (Game.placingMode) {
Game.listView.scrollTo(5, Game.listCursor, false);
}
}
if (event == 10)
ScreenController.updateList();
if (event == 0) {
Game.pressedKey = -1;
incrementWaitTimer();
incrementBusyTimer();
FormWidgets.pushFocus();
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
}
if (event == 2) {
ScreenController.handleListInput();
if (Game.selectPressed) {
if (!PetManager.isOwned(2, getSelectedCategory2Item())
&& PetManager.isLocked(2, getSelectedCategory2Item()))
Game.playSound(19, false);
else if (PetManager.isOwned(2, getSelectedCategory2Item())
|| PetManager.isAvailable(2, getSelectedCategory2Item())) {
if (hasRequiredBuilding()) {
if (PetManager.getData(2, getSelectedCategory2Item(), 5) == 1)
Game.playSound(20, false);
else
Game.playSound(13, false);
ScreenController.confirmSelection();
if (Game.cameraMoving) {
if (Game.selectedArea == 0) {
Game.cursorX = 168;
Game.cursorY = 120;
}
else {
Game.cursorX = 1;
Game.cursorY = 120;
}
}
PetManager.startPlacement(3, getSelectedCategory2Item());
Game.cursorMode = 1;
if (!Game.cameraMoving)
PetManager.centerCamera();
Game.cursorSize = 20;
}
else
Game.showConfirmWithTitle(Game.getText(140), 32, Game.getText(134));
}
}
else if (Game.infoMode) {
Game.playSound(6, false);
enterFightScreen(2, getSelectedCategory2Item());
}
}
if (event == 3)
ScreenController.updateList();
if (event == 4) {
int cursor = Game.listCursor;
short bonus = PetManager.getData(8, cursor / 5, 4);
short nameId = PetManager.getData(8, cursor / 5, 0);
short icon = PetManager.getData(8, cursor / 5, 1);
short frame = PetManager.getData(8, cursor / 5, 2);
FormWidgets.setProperty(44, 1, 5, icon);
FormWidgets.setProperty(44, 1, 6, frame);
FormWidgets.setText(44, 3, Game.getText(nameId));
if (Game.unlockTable[2][cursor / 5][Game.unlockTable[2][cursor / 5].length - 1] == 0) {
String template = Game.getText(587);
Game.formatArgs[0] = "" + Game.getUnlockedCount(8, cursor / 5);
Game.formatArgs[1] = "" + 5;
String progress = FormWidgets.format(template, Game.formatArgs, '%');
FormWidgets.setWidgetVisible(44, 5, true);
FormWidgets.setWidgetActive(44, 12, false);
FormWidgets.setText(44, 5, progress);
FormWidgets.setText(44, 4, Game.getText(129));
}
else {
FormWidgets.setWidgetVisible(44, 5, false);
FormWidgets.setWidgetActive(44, 12, true);
FormWidgets.setText(44, 4, Game.getText(130));
}
FormWidgets.setText(44, 6, "+" + bonus);
int form;
int widget;
boolean active;
if (Game.placingMode && !Game.flags[29]) {
if (ScreenController.isExtendedMode()) {
if (Game.listCursor >= Game.itemCount - 5)
Game.formLayout[44][13][9] = 0;
else if (Game.listCursor >= 5 && Game.listCursor < 10)
Game.formLayout[44][14][9] = 1;
if (Game.listCursor < 5)
Game.formLayout[44][14][9] = 0;
else if (Game.listCursor < Game.itemCount - 5 && Game.listCursor >= Game.itemCount - 10)
Game.formLayout[44][13][9] = 1;
}
else {
FormWidgets.setWidgetActive(44, 14, ScreenController.isExtendedMode());
form = 44;
widget = 13;
active = ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
}
else {
FormWidgets.setWidgetActive(44, 14, !ScreenController.isExtendedMode());
form = 44;
widget = 13;
active = !ScreenController.isExtendedMode();
FormWidgets.setWidgetActive(form, widget, active);
}
FormWidgets.setProperty(71, 16, 6, 11 + Game.listCursor % 5);
FormWidgets.setProperty(44, 15, 6, 27 + Game.listCursor / 5);
Game.repaintForm(44, 0, 0);
Game.setListMode(false);
}
if (event == 1) {
ScreenController.closeScreen(Game.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
FormWidgets.popFocus();
}
}
private static int getStatIndex(int tier) {
switch (tier) {
case 0:
return Game.gameConstants[14][0];
case 1:
return Game.gameConstants[15][0];
case 2:
return Game.gameConstants[16][0];
default:
return -1;
}
}
/**
 * Moves toward targetScroll by 12 units a frame and then snaps to the target exactly. Vertical
 * scroll is always forced to 0.
 */
static void updateViewportScroll() {
if (Game.cameraMoving) {
Game.dirtyFlags[0] = true;
int dx = Game.targetScroll - Game.viewX;
int dy = 0 - Game.viewY;
int step = 12;
if (dx < 0)
step = -12;
// Within one step of the target, step becomes 0, which ends the move on this frame.
if (dx <= step && dx >= 0 - step)
step = 0;
int newX;
setViewportOffset(newX = step != 0 ? Game.viewX + step : Game.targetScroll, 0);
// nonzero when the viewport was clamped before reaching the requested position
int clamped = Game.viewX == newX && Game.viewY == 0 ? 0 : 1;
// Also stops when clamping kept the view from reaching newX, so an out-of-range target cannot loop
// forever.
if (Math.abs(dx) <= Game.scrollThreshold && Math.abs(dy) <= Game.scrollThreshold || step == 0 || clamped != 0) {
Game.cameraMoving = false;
if (Game.gameMode == 1 && FormWidgets.isSelectable(3, 10) && FormWidgets.isSelectable(3, 9))
Game.cursorX = Game.defaultCursorX;
// Final snap; setViewportOffset may clamp this again.
setViewportOffset(Game.targetScroll, 0);
}
}
}
/**
 * Positions are fixed point with 8 fractional bits and velocity is in units per second; with
 * velocity -60 and frameTime 50, y moves by -60*12800/1000 = -768, which is 3 pixels up.
 */
static void updateActiveTimers() {
for (int i = 0; i < 7; i++) {
if (Game.textTimers[i] > 0) {
Game.textTimers[i] -= Game.frameTime;
int velocityX = Game.textVelX[i];
int velocityY = Game.textVelY[i];
Game.textX[i] += velocityX * (Game.frameTime << 8) / 1000;
Game.textY[i] += velocityY * (Game.frameTime << 8) / 1000;
}
}
}
static int getSelectedCategory2Item() {
int row = Game.selectedIndex / 5;
int column = 5 + Game.selectedIndex % 5;
return Game.category2Items[row][column];
}
public static void handleConfirmScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(8, true);
PetManager.hideOverlay();
FormWidgets.setText(23, 6, Game.getText(580));
FormWidgets.setText(23, 7, Game.getText(581));
FormWidgets.setText(23, 2, Game.getText(583));
FormWidgets.setText(23, 3, Game.getText(582));
}
if (event == 5) {
switch (key) {
case 4:
Game.setFormVisible(8, false, false, 0);
if (Game.flags[16]) {
PetManager.startTutorial();
return;
}
break;
case 5:
Game.setFormVisible(8, true, false, 0);
if (!Game.flags[3]) {
for (int i = 0; i < Game.flagCount; i++) {
if (Game.flags[i] && i != 38) {
Game.firstFlagIndex = i;
break;
}
}
}
PetManager.dismissHints();
Game.showConfirm(Game.getText(584), 29);
break;
default:
break;
}
}
}
/**
 * Rates 0-1 turn currency 0 into currency 1 and rates 2-3 go the other way; row column 0 is the
 * cost and column 1 the gain. The balance must cover the cost or nothing changes.
 */
static void tryPurchase(int rate) {
String currencyName = Game.getText(Game.currencyMode == 0 ? 67 : 69);
int bought;
switch (rate) {
case 0:
case 1:
if (ScreenController.getCurrency(0) >= Game.exchangeRates[rate][0]) {
Game.addCurrency(0, -Game.exchangeRates[rate][0], true);
Game.addCurrency(1, Game.exchangeRates[rate][1], true);
bought = 1;
break;
}
bought = 0;
break;
case 2:
case 3:
if (ScreenController.getCurrency(1) >= Game.exchangeRates[rate][0]) {
Game.addCurrency(1, -Game.exchangeRates[rate][0], true);
Game.addCurrency(0, Game.exchangeRates[rate][1], true);
bought = 1;
break;
}
bought = 0;
break;
default:
bought = 0;
break;
}
if (bought != 0) {
int gainMode = Game.currencyMode == 0 ? 1 : 0;
Game.formatArgs[0] = FormWidgets.formatAmount(Game.exchangeRates[rate][1], gainMode);
Game.formatArgs[1] = "";
Game.showMessage(0, FormWidgets.format(Game.getText(589), Game.formatArgs, '%'), -1);
Game.playSound(20, false);
updateCurrencyLabels();
return;
}
Game.formatArgs[0] = currencyName;
String message = FormWidgets.format(Game.getText(588), Game.formatArgs, '%');
Game.playSound(19, false);
Game.playSound(19, false);
Game.showDialog(0, message, -1, null);
}
static void confirmPetTransfer() {
int itemId = Game.selectedItemId;
Game.closeDialog();
Game.lastKey = -1;
Game.placingMode = false;
Game.dirtyFlags[0] = true;
PetManager.takeFromInventory(2, itemId);
PetRecord node;
// Like confirmPetSelection, but on node 2 with a type-6 holder and type-9 items.
if ((node = PetManager.getNode(Game.selectedArea, Game.selectedSlot, 2)).values[1] == 0) {
int area = Game.selectedArea;
int slot = Game.selectedSlot;
PetRecord slotNode = PetManager.getRoot().children[area].children[0].children[slot];
PetRecord holder = null;
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 6)
holder = slotNode.children[i];
}
PetRecord item;
(item = new PetRecord()).type = 9;
item.values = new int[2];
item.values[0] = PetRecord.nextId(Game.saveRoot, 9) + 1;
item.values[1] = itemId;
holder.addChild(item);
holder.values[1] = 1;
Game.playSound(11, false);
}
else {
Game.playSound(11, false);
PetManager.returnToInventory(2, node.children[0].values[1]);
Game.refreshItemCount(2, node.children[0].values[1]);
node.children[0].values[1] = itemId;
}
PetManager.refreshMap();
PetManager.trackStat(6, 0);
ScreenController.logEvent(38, 2, PetManager.getData(2, itemId, 14), -1);
PetManager.saveState();
}
public static void handleBonusScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
FormWidgets.setProperty(66, 2, 5, 7);
int icon = -1;
switch (Game.bonusType) {
case 0:
icon = 32;
break;
case 1:
icon = 42;
break;
case 2:
icon = 38;
break;
case 3:
icon = 20;
break;
case 4:
icon = 39;
break;
case 5:
icon = 41;
break;
case 6:
icon = 40;
break;
default:
break;
}
FormWidgets.setProperty(66, 2, 6, icon);
FormWidgets.setText(66, 1, Game.getText(485 + Game.bonusType));
FormWidgets.setText(66, 5, "+" + Game.bonusRewards[Game.bonusType][1]);
FormWidgets.setText(66, 6, "+" + Game.bonusRewards[Game.bonusType][2]);
Game.blinkTimer = 0;
Game.setFormVisible(47, false, false, 0);
FormWidgets.setTouchEnabled(4, 1, false);
FormWidgets.setTouchEnabled(4, 0, false);
}
if (event == 2 && (!Game.tutorialActive || Game.tutorialStep != 1)) {
if (Game.blinkTimer < 4000)
Game.blinkTimer += Game.frameTime;
else
openHomeScreen();
if (Game.gameMode != 1)
openHomeScreen();
FormWidgets.setSelectable(3, 10, false);
FormWidgets.setSelectable(3, 9, false);
}
if (event == 1) {
short x = Game.formLayout[66][0][2];
short y = Game.formLayout[66][0][3];
int firstReward = Game.bonusRewards[Game.bonusType][1];
int secondReward = Game.bonusRewards[Game.bonusType][2];
if (firstReward > 0)
SpriteFactory.spawnCoins(1, 0, firstReward, x + 50, y - 25, 1000, 0, true);
if (secondReward > 0)
SpriteFactory.spawnCoins(1, 2, secondReward, x - 50, y - 25, 1000, 0, true);
PetManager.refreshHud();
PetManager.updateStats();
if (!Game.flags[1] && !Game.flags[2])
Game.setFormVisible(47, true, false, 0);
FormWidgets.setTouchEnabled(4, 1, true);
FormWidgets.setTouchEnabled(4, 0, true);
}
}
public static void handleResultsScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
incrementBusyTimer();
FormWidgets.pushFocus();
incrementWaitTimer();
Game.playSound(-1, false);
switch (Game.resultCategory) {
case 0: {
FormWidgets.setWidgetActive(55, 9, false);
FormWidgets.setWidgetActive(55, 10, false);
FormWidgets.setWidgetActive(55, 11, false);
FormWidgets.setWidgetActive(55, 12, false);
FormWidgets.setWidgetActive(55, 13, false);
FormWidgets.setWidgetActive(55, 14, true);
FormWidgets.setWidgetActive(55, 15, true);
FormWidgets.setWidgetActive(55, 16, true);
FormWidgets.setWidgetActive(55, 17, true);
FormWidgets.setWidgetActive(55, 18, true);
FormWidgets.setWidgetActive(55, 19, true);
for (int column = 5; column <= 10; column++) {
short icon = PetManager.getData(Game.resultCategory, Game.category0Items[Game.resultIndex][column], 8);
short frame = PetManager.getData(Game.resultCategory, Game.category0Items[Game.resultIndex][column], 9);
FormWidgets.setProperty(55, column + 9, 5, icon);
FormWidgets.setProperty(55, column + 9, 6, frame);
}
FormWidgets.setText(55, 4, " ");
FormWidgets.setText(55, 7, "+" + Game.category0Items[Game.resultIndex][4]);
Game.addCurrency(2, Game.category0Items[Game.resultIndex][4], true);
break;
}
case 1: {
FormWidgets.setWidgetActive(55, 9, false);
FormWidgets.setWidgetActive(55, 10, false);
FormWidgets.setWidgetActive(55, 11, false);
FormWidgets.setWidgetActive(55, 12, false);
FormWidgets.setWidgetActive(55, 13, false);
FormWidgets.setWidgetActive(55, 14, true);
FormWidgets.setWidgetActive(55, 15, true);
FormWidgets.setWidgetActive(55, 16, true);
FormWidgets.setWidgetActive(55, 17, true);
FormWidgets.setWidgetActive(55, 18, false);
FormWidgets.setWidgetActive(55, 19, false);
for (int column = 5; column <= 8; column++) {
short icon = PetManager.getData(Game.resultCategory, Game.category1Items[Game.resultIndex][column], 8);
short frame = PetManager.getData(Game.resultCategory, Game.category1Items[Game.resultIndex][column], 9);
FormWidgets.setProperty(55, column + 9, 5, icon);
FormWidgets.setProperty(55, column + 9, 6, frame);
}
FormWidgets.setText(55, 4, Game.getText(84) + Game.getText(Game.category1Items[Game.resultIndex][0]));
FormWidgets.setText(55, 7, "+" + Game.category1Items[Game.resultIndex][4]);
Game.addCurrency(2, Game.category1Items[Game.resultIndex][4], true);
break;
}
case 2: {
FormWidgets.setWidgetActive(55, 9, true);
FormWidgets.setWidgetActive(55, 10, true);
FormWidgets.setWidgetActive(55, 11, true);
FormWidgets.setWidgetActive(55, 12, true);
FormWidgets.setWidgetActive(55, 13, true);
FormWidgets.setWidgetActive(55, 14, false);
FormWidgets.setWidgetActive(55, 15, false);
FormWidgets.setWidgetActive(55, 16, false);
FormWidgets.setWidgetActive(55, 17, false);
FormWidgets.setWidgetActive(55, 18, false);
FormWidgets.setWidgetActive(55, 19, false);
for (int column = 5; column <= 9; column++) {
short icon = PetManager.getData(Game.resultCategory, Game.category2Items[Game.resultIndex][column], 8);
short frame = PetManager.getData(Game.resultCategory, Game.category2Items[Game.resultIndex][column], 9);
FormWidgets.setProperty(55, column + 4, 5, icon);
FormWidgets.setProperty(55, column + 4, 6, frame);
}
FormWidgets.setText(55, 4, Game.getText(84) + Game.getText(Game.category2Items[Game.resultIndex][0]));
FormWidgets.setText(55, 7, "+" + Game.category2Items[Game.resultIndex][4]);
Game.addCurrency(2, Game.category2Items[Game.resultIndex][4], true);
break;
}
case 3: {
FormWidgets.setWidgetActive(55, 9, true);
FormWidgets.setWidgetActive(55, 10, true);
FormWidgets.setWidgetActive(55, 11, true);
FormWidgets.setWidgetActive(55, 12, true);
FormWidgets.setWidgetActive(55, 13, true);
FormWidgets.setWidgetActive(55, 14, false);
FormWidgets.setWidgetActive(55, 15, false);
FormWidgets.setWidgetActive(55, 16, false);
FormWidgets.setWidgetActive(55, 17, false);
FormWidgets.setWidgetActive(55, 18, false);
FormWidgets.setWidgetActive(55, 19, false);
for (int column = 5; column <= 9; column++) {
short icon = PetManager.getData(Game.resultCategory, Game.category3Items[Game.resultIndex][column], 8);
short frame = PetManager.getData(Game.resultCategory, Game.category3Items[Game.resultIndex][column], 9);
FormWidgets.setProperty(55, column + 4, 5, icon);
FormWidgets.setProperty(55, column + 4, 6, frame);
}
FormWidgets.setText(55, 4, Game.getText(84) + Game.getText(Game.category3Items[Game.resultIndex][0]));
FormWidgets.setText(55, 7, "+" + Game.category3Items[Game.resultIndex][4]);
Game.addCurrency(2, Game.category3Items[Game.resultIndex][4], true);
break;
}
case 4: {
FormWidgets.setWidgetActive(55, 9, true);
FormWidgets.setWidgetActive(55, 10, true);
FormWidgets.setWidgetActive(55, 11, true);
FormWidgets.setWidgetActive(55, 12, true);
FormWidgets.setWidgetActive(55, 13, true);
FormWidgets.setWidgetActive(55, 14, false);
FormWidgets.setWidgetActive(55, 15, false);
FormWidgets.setWidgetActive(55, 16, false);
FormWidgets.setWidgetActive(55, 17, false);
FormWidgets.setWidgetActive(55, 18, false);
FormWidgets.setWidgetActive(55, 19, false);
for (int column = 5; column <= 9; column++) {
short icon = PetManager.getData(Game.resultCategory, Game.category4Items[Game.resultIndex][column], 8);
short frame = PetManager.getData(Game.resultCategory, Game.category4Items[Game.resultIndex][column], 9);
FormWidgets.setProperty(55, column + 4, 5, icon);
FormWidgets.setProperty(55, column + 4, 6, frame);
}
FormWidgets.setText(55, 4, Game.getText(84) + Game.getText(Game.category4Items[Game.resultIndex][0]));
FormWidgets.setText(55, 7, "+" + Game.category4Items[Game.resultIndex][4]);
Game.addCurrency(2, Game.category4Items[Game.resultIndex][4], true);
break;
}
default:
break;
}
Game.blinkTimer = 0;
}
if (event == 2) {
if (Game.blinkTimer >= 1000)
FormWidgets.setWidgetVisible(55, 5, (System.currentTimeMillis() & 0x200L) != 0L);
else
Game.blinkTimer += Game.frameTime;
}
if (event == 5 && (key == 20 || Game.lastKey == 11 || Game.lastKey == 5)) {
Game.playSound(6, false);
ScreenController.closeScreen(Game.currentScreen);
Game.lastKey = -1;
Game.closeDialog();
}
if (event == 1) {
Game.setFormVisible(19, false, false, 0);
decrementBusyTimer();
FormWidgets.popFocus();
decrementWaitTimer();
}
}
public static void incrementBusyTimer() {
Game.busyTimer++;
}
public static void handleStatsSummaryScreen(int event, int key) {
if (event == 9) {
Game.placingMode = false;
ScreenController.setupList(50, 54, 0, 3, -1, 2, -1, -1, -1, -1);
ScreenController.showUnlocks();
int shown;
// Shows at most 3 unlocks per page; when more remain, another page is queued and the index carries
// over.
for (shown = 0; shown < 3 && Game.unlockIndex < Game.unlockCount; shown++) {
ScreenController.addUnlock(Game.newUnlocks[Game.unlockIndex][0], Game.newUnlocks[Game.unlockIndex][1], true);
Game.unlockIndex++;
}
// Nudges a part-filled page down, by a third of the list height for one entry and a sixth for two.
if (shown == 1)
Game.listOffset += Game.layoutMetrics[2] / 3;
else if (shown == 2)
Game.listOffset += Game.layoutMetrics[2] / 6;
if (Game.unlockIndex < Game.unlockCount) {
Game.unlockPages++;
ScreenController.showLevelUp();
Game.setFormVisible(38, false, false, 0);
}
else {
Game.unlockIndex = 0;
Game.unlockCount = 0;
}
}
if (event == 10 && Game.transitionState == 0) {
if (!Game.flags[1] && !Game.flags[2])
ScreenController.saveGame();
ScreenController.finishUnlocks();
}
if (event == 0) {
Game.setFormState(48, false, false);
Game.setFormState(49, false, false);
Game.blinkTimer = 0;
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
Game.recalcLevels();
int level = Game.getLevelForXp(ScreenController.getCurrency(2));
FormWidgets.setText(49, 7, "" + (level + 1));
MenuHelper.refresh();
Game.playSound(16, false);
incrementWaitTimer();
incrementBusyTimer();
incrementWaitTimer();
FormWidgets.pushFocus();
}
if (event == 1) {
decrementWaitTimer();
decrementBusyTimer();
decrementWaitTimer();
FormWidgets.popFocus();
}
if (event == 2) {
ScreenController.handleListInput();
if (Game.blinkTimer >= 1000)
FormWidgets.setWidgetVisible(49, 8, (System.currentTimeMillis() & 0x200L) != 0L);
else
Game.blinkTimer += Game.frameTime;
}
if (event == 4)
Game.setListMode(false);
if (event == 5 && (key == 11 || Game.lastKey == 11 || Game.lastKey == 5)) {
ScreenController.closeScreen(Game.currentScreen);
Game.playSound(6, false);
Game.lastKey = -1;
Game.closeDialog();
}
}
/**
 * When fewer than the 4 slot rows are shown, the visible rows are packed together and centred
 * vertically. Each row is 7 widgets whose offsets from the row head come from baseLayout.
 */
private static void layoutSelectionRows() {
if (Game.slotCount < Game.slotRows.length) {
int rowSpacing;
// The row pitch is the distance between the first two row heads; the margin is half a pitch per
// hidden row. With pitch 40 and 2 hidden rows, the rows shift down by 40.
int topMargin = (rowSpacing = Game.formLayout[14][9][3] - Game.formLayout[14][2][3]) / 2 * (Game.slotRows.length - Game.slotCount);
short top = Game.formLayout[14][2][3];
for (int row = 0; row < Game.slotCount; row++) {
for (int widget = 0; widget < 7; widget++) {
int offset = Game.baseLayout[14][Game.slotRows[row] + widget][3] - Game.baseLayout[14][Game.slotRows[row]][3];
FormWidgets.setProperty(14, Game.slotRows[row] + widget, 3, top + rowSpacing * row + topMargin + offset);
}
}
}
}
public static void handleSceneScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
ScreenController.showScreen(ScreenController.getScreenForForm(Game.currentScreen));
incrementBusyTimer();
FormWidgets.pushFocus();
incrementWaitTimer();
Game.redrawAll = true;
}
if (event == 1) {
decrementBusyTimer();
FormWidgets.popFocus();
decrementWaitTimer();
}
// In scene mode 1 with extended mode on, the scene closes by itself after 3 seconds, and all keys
// are ignored.
if (event == 2 && Game.sceneMode == 1 && (Game.sceneTimer += Game.frameTime) > 3000 && ScreenController.isExtendedMode())
Game.setFormVisible(32, false, false, 0);
if (event == 4) {
if (!Game.flags[3] && Game.redrawFrames < 0)
Game.redrawAll = false;
if (Game.flags[3] || !ScreenController.isExtendedMode())
Game.redrawAll = true;
if (Game.redrawFrames >= 0)
Game.redrawFrames--;
}
if (event == 5) {
int action = key;
if (Game.sceneMode == 1 && ScreenController.isExtendedMode())
action = -1;
switch (action) {
case 11:
Game.playSound(7, false);
Game.setFormVisible(32, false, false, 0);
return;
case 12: {
Game.playSound(6, false);
Game.previousForm = Game.currentForm;
PetRecord pet = PetManager.getNode(Game.selectedArea, Game.selectedSlot, 0).children[0];
Game.savedViewX = Game.viewX;
Game.savedCursorX = Game.cursorX;
Game.savedCursorY = Game.cursorY;
if (pet.values[8] == 1)
PetManager.openPetView(Game.selectedPetId, 1);
else if (pet.values[8] == 0)
PetManager.openPetView(Game.selectedPetId, 0);
Game.setFormVisible(32, false, false, 0);
return;
}
case 15: {
Game.playSound(19, false);
for (int i = 0; i < Game.flagCount; i++) {
if (Game.flags[i] && i != 38) {
Game.firstFlagIndex = i;
break;
}
}
PetManager.dismissHints();
PetRecord pet = PetManager.getNode(Game.selectedArea, Game.selectedSlot, 0).children[0];
Game.showMessage(1, Game.getText(88) + Game.getText(PetManager.getData(4, pet.values[10], 0)) + "?", 36);
if (Game.lastKey == 18)
Game.lastKey = -1;
break;
}
default:
break;
}
}
}
/**
 * Clamping applies in every mode except 1. The view is held within viewBounds, whose third and
 * fourth entries act as width and height, not as right and bottom.
 */
static void setViewportOffset(int x, int y) {
Game.viewX = x;
Game.viewY = y;
if (Game.gameMode != 1) {
Game.viewX = Math.max(Game.viewX, Game.viewBounds[0]);
Game.viewY = Math.max(Game.viewY, Game.viewBounds[1]);
// right is the far edge of a 240-wide view, measured from the bounds origin; for example viewX 300
// with origin 0 gives 540, so with a bound width of 500 the view is pulled back by 40.
int right = Game.viewX - Game.viewBounds[0] + 240;
int bottom = Game.viewY - Game.viewBounds[1] + 320;
int overflowX = right - Game.viewBounds[2];
int overflowY = bottom - Game.viewBounds[3];
// Edge sound only plays while the view is still short of the right bound yet wider than the
// screen, and only after key 11 or 5.
int reachedEdge = overflowX < 0 && right > Game.screenWidth ? 1 : 0;
if ((Game.lastKey == 11 || Game.lastKey == 5) && reachedEdge != 0)
Game.playSound(-1, false);
if (overflowX > 0)
Game.viewX -= overflowX;
if (overflowY > 0)
Game.viewY -= overflowY;
}
}
public static void handleProgressScreen(int event, int key) {
if (event == 0) {
ScreenController.loadScreen(ScreenController.getScreenForForm(Game.currentScreen), true);
incrementBusyTimer();
FormWidgets.pushFocus();
incrementWaitTimer();
int owned1 = PetManager.getOwnedCount(1);
int owned0 = PetManager.getOwnedCount(0);
int owned4 = PetManager.getOwnedCount(4);
int owned2 = PetManager.getOwnedCount(2);
int lockedTotal1 = PetManager.getLockedCount(1, 1);
int lockedTotal0 = PetManager.getLockedCount(0, 1);
int lockedTotal4 = PetManager.getLockedCount(4, 1);
int lockedTotal2 = PetManager.getLockedCount(2, 1);
int locked1 = PetManager.getLockedCount(1, 0);
int locked0 = PetManager.getLockedCount(0, 0);
int locked4 = PetManager.getLockedCount(4, 0);
int locked2 = PetManager.getLockedCount(2, 0);
int total = lockedTotal1 + lockedTotal0 + lockedTotal4 + lockedTotal2
+ (short) (Game.decorations.length + 3 * (Game.petTable.length - 1) + Game.buildings.length + Game.furniture.length);
int done = owned1 + owned0 + owned4 + owned2 - (locked1 + locked0 + locked4 + locked2)
+ (PetManager.getPlacedCount(0) + PetManager.getPlacedCount(4) + Game.getPetCountAtStage(0)
+ (Game.getPetCountAtStage(1) << 1) + Game.getPetCountAtStage(2) * 3 + PetManager.getPlacedCount(2));
Game.setFormVisible(38, false, false, 0);
// Integer percentage, truncated; a total of 0 divides by zero. Stage counts are weighted 1, 2 and
// 3 to match the 3 steps counted per pet in the total.
short percent = (short) (done * 100 / total);
FormWidgets.setProgress(58, 35, percent);
String percentTemplate = Game.getText(590);
Game.formatArgs[0] = "" + percent;
FormWidgets.setText(58, 36, FormWidgets.format(percentTemplate, Game.formatArgs, 'X'));
String template1 = Game.getText(587);
Game.formatArgs[0] = "" + (Game.getPetCountAtStage(0) + Game.getPetCountAtStage(1) + Game.getPetCountAtStage(2));
Game.formatArgs[1] = "" + (Game.petTable.length - 1);
FormWidgets.setText(58, 28, FormWidgets.format(template1, Game.formatArgs, '%'));
String template2 = Game.getText(587);
Game.formatArgs[0] = "" + (Game.getPetCountAtStage(1) + Game.getPetCountAtStage(2));
Game.formatArgs[1] = "" + (Game.petTable.length - 1);
FormWidgets.setText(58, 29, FormWidgets.format(template2, Game.formatArgs, '%'));
String template3 = Game.getText(587);
Game.formatArgs[0] = "" + Game.getPetCountAtStage(2);
Game.formatArgs[1] = "" + (Game.petTable.length - 1);
FormWidgets.setText(58, 30, FormWidgets.format(template3, Game.formatArgs, '%'));
String template4 = Game.getText(587);
Game.formatArgs[0] = "" + PetManager.getPlacedCount(0);
Game.formatArgs[1] = "" + Game.decorations.length;
FormWidgets.setText(58, 31, FormWidgets.format(template4, Game.formatArgs, '%'));
String template5 = Game.getText(587);
Game.formatArgs[0] = "" + PetManager.getPlacedCount(4);
Game.formatArgs[1] = "" + Game.furniture.length;
FormWidgets.setText(58, 32, FormWidgets.format(template5, Game.formatArgs, '%'));
String template6 = Game.getText(587);
Game.formatArgs[0] = "" + PetManager.getPlacedCount(2);
Game.formatArgs[1] = "" + Game.buildings.length;
FormWidgets.setText(58, 33, FormWidgets.format(template6, Game.formatArgs, '%'));
Game.blinkTimer = 0;
Game.redrawAll = true;
ScreenController.showLevelUp();
}
if (event == 1) {
Game.statsScrolled = false;
Game.setFormVisible(33, false, false, 0);
Game.setFormVisible(38, true, false, 0);
decrementBusyTimer();
FormWidgets.popFocus();
decrementWaitTimer();
}
if (event == 2 && (Game.keyLeft || Game.keyRight))
Game.statsScrolled = true;
if (event == 4)
Game.redrawAll = false;
if (event == 5) {
switch (key) {
case 38:
Game.playSound(7, false);
ScreenController.closeScreen(Game.currentScreen);
Game.setFormVisible(47, true, false, 0);
return;
case 39:
PetManager.resetStats();
break;
default:
break;
}
}
}
public static void handleNameScreen(int event, int key) {
if (event == 0) {
FormWidgets.setHighlighted(14, Game.focusOrder[Game.currentForm], false);
Game.inputCursor = 0;
Game.inputLength = 0;
ScreenController.loadScreen(9, true);
ScreenController.showScreen(9);
String name;
if (FormWidgets.isEmpty(name = Game.getSaveName(3)) || name.equals(" "))
name = Game.getSaveName(4);
FormWidgets.setText(22, 3, name);
Game.playSound(6, false);
}
if (event == 5) {
switch (key) {
case 4:
ScreenController.closeScreen(Game.currentScreen);
ScreenController.returnToTitle();
break;
default:
break;
}
}
}
private static void handleMenuAction(int key) {
for (int i = 0; i < Game.flagCount; i++) {
if (Game.flags[i] && i != 38) {
Game.firstFlagIndex = i;
break;
}
}
PetManager.dismissHints();
switch (key) {
case 9:
if (FormWidgets.isSelectable(41, 9)) {
resetCurrentItemTimer();
int task = Game.selectedTask;
Game.taskActive = true;
switch (Game.taskInfo[task][10]) {
case 0:
Game.setFormVisible(40, true, false, 0);
FormWidgets.setWidgetActive(71, 1 + Game.menuIndex, true);
Game.placingMode = true;
FormWidgets.popFocus();
ScreenController.openCategory(0);
Game.listTitle = Game.getListTitle(0);
Game.listCategory = 0;
break;
case 1:
resetCurrentItemTimer();
decrementBusyTimer();
Game.setFormVisible(47, false, false, 0);
Game.setFormVisible(40, true, false, 0);
ScreenController.openCategory(1);
PetManager.dismissHints();
Game.menuCursor = PetManager.indexOf(Game.focusOrder, 8);
FormWidgets.setHighlighted(71, 8, true);
FormWidgets.setWidgetActive(71, 1 + Game.menuIndex, true);
Game.placingMode = true;
decrementWaitTimer();
FormWidgets.popFocus();
Game.listTitle = Game.getListTitle(1);
Game.listCategory = 1;
Game.taskActive = false;
break;
case 2:
resetCurrentItemTimer();
decrementBusyTimer();
Game.setFormVisible(47, false, false, 0);
Game.setFormVisible(40, true, false, 0);
ScreenController.openCategory(3);
PetManager.dismissHints();
Game.menuCursor = PetManager.indexOf(Game.focusOrder, 12);
FormWidgets.setHighlighted(71, 12, true);
FormWidgets.setWidgetActive(71, 1 + Game.menuIndex, true);
Game.placingMode = true;
decrementWaitTimer();
FormWidgets.popFocus();
Game.listTitle = Game.getListTitle(3);
Game.listCategory = 3;
break;
case 3:
Game.setFormVisible(40, true, false, 0);
ScreenController.openCategory(2);
PetManager.dismissHints();
Game.menuCursor = PetManager.indexOf(Game.focusOrder, 10);
FormWidgets.setHighlighted(71, 10, true);
FormWidgets.setWidgetActive(71, 1 + Game.menuIndex, true);
Game.placingMode = true;
FormWidgets.popFocus();
Game.listTitle = Game.getListTitle(2);
Game.listCategory = 2;
break;
case 4: {
int previousArea = Game.selectedArea;
PetRecord root = PetManager.getRoot();
int[] found = { -1, -1, -1 };
// Picks the first pet with no pending timer (values[4] <= 0) whose attribute 43 is below 1. If
// none qualifies, the last eligible pet seen is used.
search:
for (int area = 0; area < root.childCount; area++) {
if (root.children[area].values[1] == 1) {
PetRecord areaNode = root.children[area].children[0];
for (int slot = 0; slot < areaNode.childCount; slot++) {
PetRecord slotNode = areaNode.children[slot];
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 5 && slotNode.children[i].values[1] == 1
&& Game.petSprites[slotNode.children[i].children[0].values[2]].attributes[43] < 1) {
found[0] = area;
found[1] = slot;
found[2] = slotNode.children[i].children[0].values[1];
}
if (slotNode.children[i].type == 5 && slotNode.children[i].values[1] == 1
&& slotNode.children[i].children[0].values[4] <= 0
&& Game.petSprites[slotNode.children[i].children[0].values[2]].attributes[43] < 1) {
found[0] = area;
found[1] = slot;
found[2] = slotNode.children[i].children[0].values[1];
break search;
}
}
}
}
}
int[] result = found;
Game.savedArea = Game.selectedArea;
Game.savedMapFlag = Game.mapFlag;
Game.savedScroll = Game.targetScroll;
Game.selectedArea = result[0];
Game.selectedSlot = result[1];
int petId;
Game.selectedPetId = petId = result[2];
// When no pet is found, only the area is restored; the selected slot and pet id keep the -1 values
// just written.
if (petId == -1) {
Game.selectedArea = previousArea;
Game.pendingHint = 1;
break;
}
PetRecord pet;
if ((pet = PetManager.getNode(Game.selectedArea, Game.selectedSlot, 0).children[0]).values[8] == 1) {
for (int i = 0; i < Game.petSprites.length; i++) {
SpriteFactory sprite;
if ((sprite = Game.petSprites[i]) != null && (petId < 0 || sprite.petId == petId)) {
PetManager.loadPet(sprite.petId);
}
}
PetManager.openPetView(petId, 1);
break;
}
if (pet.values[8] == 0) {
for (int i = 0; i < Game.petSprites.length; i++) {
SpriteFactory sprite;
if ((sprite = Game.petSprites[i]) != null && (petId < 0 || sprite.petId == petId)) {
PetManager.loadPet(sprite.petId);
}
}
PetManager.openPetView(petId, 0);
}
break;
}
case 6:
FormWidgets.popFocus();
Game.redrawAll = true;
Game.redrawFrames = 1;
Game.setFormVisible(39, true, false, 0);
break;
case 8:
Game.statsScrolled = true;
FormWidgets.popFocus();
Game.setFormVisible(33, true, false, 0);
break;
case 9: {
int[] slot = Game.findPetSlot(0);
Game.savedArea = Game.selectedArea;
Game.savedMapFlag = Game.mapFlag;
Game.savedScroll = Game.targetScroll;
if (slot[0] >= 0) {
Game.selectedArea = slot[0];
Game.selectedSlot = slot[1];
}
int petId;
if ((petId = slot[2]) != -1) {
Game.selectedPetId = petId;
for (int i = 0; i < Game.petSprites.length; i++) {
SpriteFactory sprite;
if ((sprite = Game.petSprites[i]) != null && (petId < 0 || sprite.petId == petId)) {
PetManager.loadPet(sprite.petId);
}
}
PetManager.openPetView(petId, 0);
break;
}
Game.taskActive = false;
Game.pendingHint = 4;
break;
}
case 11:
Game.setFormVisible(40, true, false, 0);
ScreenController.openCategory(4);
PetManager.dismissHints();
Game.menuCursor = PetManager.indexOf(Game.focusOrder, 14);
FormWidgets.setHighlighted(71, 14, true);
FormWidgets.setWidgetActive(71, 1 + Game.menuIndex, true);
Game.placingMode = true;
FormWidgets.popFocus();
Game.listTitle = Game.getListTitle(4);
Game.listCategory = 4;
break;
case 12: {
int[] slot = Game.findPetSlot(1);
Game.savedArea = Game.selectedArea;
Game.savedMapFlag = Game.mapFlag;
Game.savedScroll = Game.targetScroll;
if (slot[0] >= 0) {
Game.selectedArea = slot[0];
Game.selectedSlot = slot[1];
}
int petId;
if ((petId = slot[2]) != -1) {
Game.selectedPetId = petId;
for (int i = 0; i < Game.petSprites.length; i++) {
SpriteFactory sprite;
if ((sprite = Game.petSprites[i]) != null && (petId < 0 || sprite.petId == petId)) {
PetManager.loadPet(sprite.petId);
}
}
PetManager.openPetView(petId, 1);
break;
}
Game.taskActive = false;
Game.pendingHint = 2;
break;
}
default:
break;
}
Game.playSound(6, false);
}
break;
case 10:
if (Game.trySpend(1, getTaskPrice(Game.selectedTask), true)) {
resetCurrentItemTimer();
for (int i = 0; i < 10; i++)
FormWidgets.clearCache(i);
int task = Game.selectedTask;
int lastStep = Game.taskData[task].length - 1;
Game.taskData[task][lastStep][8] = 1;
}
Game.closeDialog();
Game.lastKey = -1;
return;
case 11:
Game.playSound(7, false);
if (Game.flags[48])
Game.setFormVisible(48, false, false, 0);
resetCurrentItemTimer();
ScreenController.openTaskList();
return;
default:
break;
}
}
static void drawBackgroundLabels(int page) {
FormWidgets.setText(28, 5, Game.getText(page + 624));
FormWidgets.setText(28, 10, Game.getText(page + 592));
FormWidgets.setText(28, 4, (page + 1) + "/" + 31);
}
private static int getTaskPrice(int task) {
// Task price depends on level bands, with 39 and 63 as the upper limits; premium players use a
// separate set of constants for each band.
if (Game.taskInfo[task][1] <= 39) {
if (Game.isPremium())
return Game.gameConstants[60][0];
return Game.gameConstants[26][0];
}
if (Game.taskInfo[task][1] <= 63) {
if (Game.isPremium())
return Game.gameConstants[61][0];
return Game.gameConstants[27][0];
}
if (Game.isPremium())
return Game.gameConstants[62][0];
return Game.gameConstants[28][0];
}
private static boolean hasRequiredBuilding() {
if (PetRecord.countOfType(PetManager.getRoot(), 8) > 0)
return true;
return false;
}
public static CameraHelper loadCameraData(int resourceId, boolean flag) {
Game.beginLoading("/4");
byte[] data = Game.loadResource(resourceId);
CameraHelper helper = null;
// load runs before the null check, so this loop always exits after one pass.
while (helper == null) {
(helper = new CameraHelper()).load(data, 0);
}
Game.finishLoading();
return helper;
}
}
