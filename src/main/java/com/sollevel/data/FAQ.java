package com.sollevel.data;

/**
 * One help entry: a question and its answer.
 */
public class FAQ
{
    private final String mQuestion;
    private final String mAnswer;

    public FAQ(String question, String answer)
    {
        mQuestion = question;
        mAnswer = answer;
    }
}
