/*
 * Builds outgoing commands and splits incoming text. Each appended word gets a trailing space, and
 * encode wraps the words as 'C' + words + command + '~'; appendWord("a") then encode("go") gives
 * "Ca go~". The String constructor splits on '=' instead, and loadAll hands each string to
 * MainCanvas.messageHandler through Parser.current.
 */
package tortatro;

public final class Message
{
  private StringBuffer buffer;
  private String[] tokens;

  public Message() {
    this.buffer = new StringBuffer();
  }

  public Message(String text) {
    this.buffer = null;
    this.tokens = MainCanvas.splitString(text, '=');
  }

  public final void appendWord(String word) {
    this.buffer.append(word).append(' ');
  }

  public final String encode(String command) {
    this.buffer.append(command);
    StringBuffer encoded = new StringBuffer();
    encoded.append('C').append(this.buffer).append('~');
    return encoded.toString() ;
  }

  public final int size() {
    return this.tokens.length;
  }
 
  public static final void loadAll(String[] msgs) {
    int length = msgs.length;
    Parser.parsing = false;
    for (int i= 0; i < length; i++) {
      Parser.current = new Message(msgs[i]);
      MainCanvas.messageHandler.process();
    }
  }

  public final String getToken(int index) {
    // Returns "-1" when there are no tokens or the index is past the end.
    return ((this.tokens != null) && (this.tokens.length > index)) ? this.tokens[index].trim() : "-1";
  }

  public final String[] getTokens() {
    return this.tokens;
  }

}
