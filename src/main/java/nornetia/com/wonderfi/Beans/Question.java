/*
 * Holds a question text and an answer text, with an optional type that stays null when the
 * two-argument constructor is used.
 */
package nornetia.com.wonderfi.Beans;

public class Question {
    public String quest;
    public String answ;
    public String type;
    public Question(String qtxt, String atxt) {
        quest = qtxt;
        answ = atxt;

    }
    public Question(String qtxt, String atxt,String type) {
        quest = qtxt;
        answ = atxt;
        this.type=type;
    }
}
