package com.velbetec.speechtrainer.sp.ui.utilities;

import android.util.SparseArray;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.session.SessionGrades;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.ReferredSentence;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.unit.Word;

import java.util.List;
import java.util.Locale;

public class ScoreAndProgressUtils {

    /**
     * Calculate conversation progress percent from the average ASR score, capped at 100.
     */
    public static int speakProgressPercent(float asrAverageScore) {
        // This is a linear map: score 1 gives 60, 3 gives 90, and 4 gives 105, which is capped to
        // 100. There is no lower bound, so score 0 gives 45.
        return Math.min(100, Math.round(((asrAverageScore - 1.0F) / 3.0F) * 45.0F + 60.0F));
    }

    /**
     * Returns the rounded-up average score for the given unit.
     */
    public static int getUnitScore(SpeakingV3Unit unit) {
        double avgScore = TrainerApplication.getSessionsScoresStorage().getAvgScoreForDialog(unit);
        // The average is rounded up, so 2.1 reports 3.
        return (int) Math.ceil(avgScore);
    }

    /**
     * Averages each session's node scores, then averages those per-session means with equal weight
     * and rounds to nearest. With no sessions the division is 0/0, and Math.round of NaN returns
     * 0.
     */
    public static int getUnitScore(UnitMetadata md) {
        List<SessionGrades> allGrades = TrainerApplication.getSessionsScoresStorage().getSessionsForDialogUnit(md);
        float totalSum = 0;
        float dialogAvg = 0;
        for (SessionGrades sessionGrade : allGrades) {
            for (int i = 0; i < sessionGrade.UserBranchNodeScores.length; i++) {
                dialogAvg += sessionGrade.UserBranchNodeScores[i];
            }
            totalSum += dialogAvg / sessionGrade.UserBranchNodeScores.length;
            // This is reset per session so each mean uses only that session's nodes.
            dialogAvg = 0;
        }
        return Math.round(totalSum / allGrades.size());
    }

    /**
     * Fetches all keywords in the specified sentence.
     *
     * @param sentenceId The numerical identifier of the specified sentence.
     * @param words      The list of dialog keywords.
     * @return A list entries where the index is the sentence token index and
     * the value the corresponding {@link Word} object.
     */
    public static SparseArray<Word> mappedKeywordsForSentence(int sentenceId, List<Word> words) {
        SparseArray<Word> ret = new SparseArray<Word>();
        for (Word word : words) {
            List<ReferredSentence> sentences = word.getReferredSentence();
            // Only the first referred sentence with a matching id is used. A later word mapped to
            // the same index replaces the earlier one in the array.
            for (ReferredSentence sentence : sentences) {
                if (sentence.getId() == sentenceId) {
                    for (int i : sentence.getAtIndices()) {
                        ret.put(i, word);
                    }
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Generate HTML string for sentence utterance.
     *
     * @param scores The grade object for the specified sentence.
     * @param unit   The speaking unit this sentence belongs to.
     * @return HTML snippet to color each word accordingly.
     */
    public static String htmlSentenceForScores(UserDialogNodeScores scores, SpeakingV3Unit unit) {
        int sentenceId = scores.UserNode.UserSentenceId;
        if (scores.WordsScores != null) {
            SparseArray<Word> keywords = mappedKeywordsForSentence(sentenceId, unit.Vocabulary.getWords());

            StringBuilder body = new StringBuilder();
            for (int i = 0; i < scores.WordsScores.length; ++i) {
                ContentRecognizeResponse.WordGrade grade = scores.WordsScores[i];
                StringBuilder word = new StringBuilder();

                // Score index i is taken as the sentence token index, the same index the keyword
                // map uses.
                Word keyword = keywords.get(i);
                if (keyword != null) {
                    word.append(String.format(Locale.US,
                            "<a href='sp://word/%d/%d/%d' ", unit.Metadata.Id, sentenceId, keyword.getId()));
                } else {
                    word.append("<span ");
                }
                // Grade 2 gets no class and keeps the default style.
                if (grade.SpGrade < 2) {
                    word.append("class='bad'");
                } else if (grade.SpGrade > 2) {
                    word.append("class='good'");
                }

                String gradedWord;
                String separator;
                /* A trailing hyphen joins the word to the next one */
                if (grade.Word.endsWith("-")) {
                    gradedWord = grade.Word.substring(0, grade.Word.length() - 1);
                    separator = "-";
                } else {
                    gradedWord = grade.Word;
                    separator = " ";
                }

                // The '>' completes the tag opened above. Every word, the last one included, is
                // followed by its separator.
                word.append(String.format(Locale.US, ">%s", gradedWord));
                word.append((keyword != null) ? "</a>" : "</span>");
                word.append(separator);

                body.append(word);
            }
            return htmlSentence(body.toString());
        } else {
            // Without word scores, the whole sentence is coloured by its sentence score through
            // the body's class.
            String globalCssClass = "";
            if (scores.SentenceScore < 2) {
                globalCssClass = "bad";
            } else if (scores.SentenceScore > 2) {
                globalCssClass = "good";
            }
            return htmlSentence(sentenceId, unit, false, globalCssClass);
        }
    }

    public static String htmlSentence(String originalSentence) {
        return htmlSentence(originalSentence, null);
    }


    /**
     * Generate HTML document from original sentence.
     *
     * @param originalSentence The sentence markup to put in the body.
     * @param cssClass         CSS class for the body, or null for none.
     * @return The formatted HTML document.
     */
    public static String htmlSentence(String originalSentence, String cssClass) {
        String cssAttribute = (cssClass != null) ? String.format(Locale.US, " class='%s'", cssClass) : "";
        return String.format(Locale.US,
                "<html><head><link rel='stylesheet' type='text/css' href='sentence_web_view.css'/></head><body%s>%s</body></html>",
                cssAttribute, originalSentence);
    }

    public static String htmlSentence(int sentenceId, SpeakingV3Unit unit, boolean translate) {
        return htmlSentence(sentenceId, unit, translate, "");
    }

    /**
     * Generate HTML document from original sentence.
     *
     * @param sentenceId The numerical identifier of the specified sentence.
     * @param unit       The speaking unit this sentence belongs to.
     * @param translate  Whether to show the sentence in the current locale instead of the default one.
     * @param cssClass   CSS class for the body.
     * @return The formatted HTML document.
     */
    public static String htmlSentence(int sentenceId, SpeakingV3Unit unit, boolean translate,
                                      String cssClass) {
        if (!translate) {
            String localeId = SpTrainerApplication.getLmsConnector().getDefaultLocale();
            String originalSentence = StringsManager.getInstance(localeId).getString(unit.Metadata.Id, sentenceId);

            /* Mark sentence using keywords */
            SparseArray<Word> keywords = mappedKeywordsForSentence(sentenceId, unit.Vocabulary.getWords());
            StringBuilder markedSentence = new StringBuilder();
            int wordIndex = 0;
            int separatorIndex = 0;
            /* Words, split on non-word characters */
            String[] words = originalSentence.split("[^0-9a-zA-Z']");
            /* Separators, split on word characters */
            String[] separators = originalSentence.split("[0-9a-zA-Z']");
            // Example: "Hi, Bob." splits into words ["Hi", "", "Bob"] and separators ["", "", ",
            // ", "", "", "."]. Empty words are skipped, and each real word takes the next
            // non-empty separator, which rebuilds "Hi, Bob." with keyword indices 0 and 1.
            for (String word : words) {
                Word keyword = null;
                // Only non-empty words advance the keyword index. An empty word before any output,
                // as when the sentence starts with a separator, still runs through so that leading
                // separator gets appended.
                if (word.length() > 0) {
                    keyword = keywords.get(wordIndex++);
                } else if (markedSentence.length() > 0) {
                    /* Empty token after the first word: its separator is already appended */
                    continue;
                }
                if (keyword != null) {
                    markedSentence.append(String.format(Locale.US,
                            "<a href='sp://word/%d/%d/%d'>%s</a>",
                            unit.Metadata.Id, sentenceId, keyword.getId(), word));
                } else {
                    markedSentence.append(word);
                }
                String separator = "";
                while (separator.length() == 0 && separatorIndex < separators.length) {
                    separator = separators[separatorIndex++];
                }
                markedSentence.append(separator);
            }
            return htmlSentence(markedSentence.toString(), cssClass);
        } else {
            // Translated text gets no keyword links.
            String localeId = SpTrainerApplication.getConfig().getCurrentLocaleId();
            String sentence = StringsManager.getInstance(localeId).getString(unit.Metadata.Id, sentenceId);
            return htmlSentence(sentence, cssClass);
        }
    }

}
