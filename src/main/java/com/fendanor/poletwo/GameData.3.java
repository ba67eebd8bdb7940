package com.fendanor.poletwo;

import java.text.DecimalFormat;
import java.util.Random;

public class GameData {
    public static int currentIndex = -1;
    public static String currentText;
    private static Random random = new Random();

    static class Choice {
        IntProvider bonusSource;
        int high;
        int kind;
        Checker condition;
        /**
         * The constructor always fills all three slots, in argument order.
         */
        int[] levels = new int[3];

        public Choice(int kind, int high, int l1, int l2, int l3, Checker condition, IntProvider bonusSource) {
            this.kind = kind;
            this.high = high;
            this.levels[0] = l1;
            this.levels[1] = l2;
            this.levels[2] = l3;
            this.bonusSource = bonusSource;
            this.condition = condition;
        }
    }

    public static String makeReply(int streakNum, boolean isCorrect) {
        String suffix;
        String wasWon = null;
        if (streakNum != 1 && isCorrect) {
            suffix = null;
        } else {
            // nextInt(45)-22 spans -22..22 and only 0..22 have a phrase, so a prefix appears on
            // about 23 of 45 rolls; negative values leave suffix null. A prefix is rolled for
            // every wrong answer and, among correct ones, only when streakNum is 1.
            int rand = random.nextInt(45) - 22;
            switch (rand) {
                case 0:
                    suffix = "Посмотрим!";
                    break;
                case 1:
                    suffix = "Так, так, так...";
                    break;
                case 2:
                    suffix = "Значит так!";
                    break;
                case 3:
                    suffix = "Как сами то думаете?";
                    break;
                case 4:
                    suffix = "Не может быть!";
                    break;
                case 5:
                    // These phrases read currentText; if it is still null, string concatenation
                    // inserts the text "null".
                    suffix = currentText + ", вы уверены?";
                    break;
                case 6:
                    suffix = currentText + ", правда?";
                    break;
                case 7:
                    suffix = "Что вы говорите?";
                    break;
                case 8:
                    suffix = currentText + " ?????!!!!";
                    break;
                case 9:
                    suffix = "Ну зачем сразу " + currentText;
                    break;
                case 10:
                    suffix = "Ну зачем вы так?";
                    break;
                case 11:
                    suffix = "Не расстраивайте меня!";
                    break;
                case 12:
                    suffix = "Вы меня расстраиваете...";
                    break;
                case 13:
                    suffix = "О, как!";
                    break;
                case 14:
                    suffix = "Мужайтесь!";
                    break;
                case 15:
                    suffix = "Не переживайте!";
                    break;
                case 16:
                    suffix = "Ого!";
                    break;
                case 17:
                    suffix = "Ого-го!";
                    break;
                case 18:
                    suffix = "Улыбнитесь же!";
                    break;
                case 19:
                    suffix = "У меня для вас новость!";
                    break;
                case 20:
                    suffix = "Смело...";
                    break;
                case 21:
                    suffix = "Сейчас узнаем...";
                    break;
                case 22:
                    suffix = "Ни фига себе!";
                    break;
                default:
                    suffix = null;
                    break;
            }
        }
        if (isCorrect) {
            if (streakNum == 1) {
                // Spans -15..15; only 0..15 set a phrase, so the rest fall through to the
                // pickThree default below.
                switch (random.nextInt(31) - 15) {
                    case 0:
                        wasWon = "Абсолютно верно!";
                        break;
                    case 1:
                        wasWon = "Вы угадали!";
                        break;
                    case 2:
                        wasWon = "Правильно!";
                        break;
                    case 3:
                        wasWon = "Есть!";
                        break;
                    case 4:
                        wasWon = "В точку!";
                        break;
                    case 5:
                        wasWon = "Точно в цель!";
                        break;
                    case 6:
                        wasWon = "Поздравляю!";
                        break;
                    case 7:
                        wasWon = "Сожалею...#p Верно!";
                        break;
                    case 8:
                        wasWon = "В яблочко!";
                        break;
                    case 9:
                        wasWon = "Извините...#p Но вы угадали!";
                        break;
                    case 10:
                        wasWon = "Эх...#p Верно!";
                        break;
                    case 11:
                        wasWon = "Да!";
                        break;
                    case 12:
                        wasWon = "Да, да, да!";
                        break;
                    case 13:
                        wasWon = "Именно!";
                        break;
                    case 14:
                        wasWon = "Умничка!";
                        break;
                    case 15:
                        wasWon = "Так держать!";
                        break;
                }
            }
            if (streakNum == 2) {
                // Spans -8..11; the cases cover 0..11, so negative rolls also use the default
                // below.
                switch (random.nextInt(20) - 8) {
                    case 0:
                        wasWon = "Вторая подряд!";
                        break;
                    case 1:
                        wasWon = "Лихо!";
                        break;
                    case 2:
                        wasWon = "Вот это везение!";
                        break;
                    case 3:
                        wasWon = "Вам везет!";
                        break;
                    case 4:
                        wasWon = "Не разгоняйтесь так!";
                        break;
                    case 5:
                        wasWon = "Гоните за двумя шкатулками?";
                        break;
                    case 6:
                        wasWon = "Опять верно!";
                        break;
                    case 7:
                        wasWon = "Опять 25!";
                        break;
                    case 8:
                        wasWon = "И снова я говорю ДА!";
                        break;
                    case 9:
                        wasWon = "Вы снова правы!";
                        break;
                    case 10:
                        wasWon = "Вы снова в деле!";
                        break;
                    case 11:
                        wasWon = "Опять таки, Да!";
                        break;
                }
            }
            if (streakNum > 2) {
                switch (random.nextInt(20) - 8) {
                    case 0:
                        wasWon = "Ну поперло!";
                        break;
                    case 1:
                        wasWon = "Вы наверно уже слово знаете?";
                        break;
                    case 2:
                        wasWon = "Это уже не смешно!";
                        break;
                    case 3:
                        wasWon = "Это уже серьезно!";
                        break;
                    case 4:
                        wasWon = "Вам подсказывают?!!";
                        break;
                    case 5:
                        wasWon = "Вы остальным то оставьте!";
                        break;
                    case 6:
                        wasWon = "Вот это фортуна!";
                        break;
                    case 7:
                        wasWon = "Удача от вас не отворачивается!!";
                        break;
                    case 8:
                        wasWon = "Что творится...!";
                        break;
                    case 9:
                        wasWon = "Вам не надоело?!!";
                        break;
                    case 10:
                        wasWon = "Ну уже скучно...!";
                        break;
                    case 11:
                        wasWon = "Как, опять?!";
                        break;
                }
            }
            // Also covers a correct answer with streakNum below 1, where no streak branch runs.
            if (wasWon == null) {
                wasWon = pickThree("Ну конечно!", "Верно!", "Есть такая буква!");
            }
        }
        if (!isCorrect) {
            // nextInt(16) always lands on one of the cases 0..15, so a wrong answer always gets a
            // phrase.
            switch (random.nextInt(16)) {
                case 0:
                    wasWon = "Абсолютно не верно!";
                    break;
                case 1:
                    wasWon = "Ошибочка вышла!";
                    break;
                case 2:
                    wasWon = "Нет такой буквы!";
                    break;
                case 3:
                    wasWon = "Поздравляю, #p НЕТ!!";
                    break;
                case 4:
                    wasWon = "Ну конечно Нет!";
                    break;
                case 5:
                    wasWon = "Сожалею... #p Но нет!!";
                    break;
                case 6:
                    wasWon = "Верно!#p Но не здесь!";
                    break;
                case 7:
                    wasWon = "В точку!#p Но не в ту!";
                    break;
                case 8:
                    wasWon = "В яблочко!#p Но не в то!";
                    break;
                case 9:
                    wasWon = "Извините...#p Мимо!";
                    break;
                case 10:
                    wasWon = "Эх...#p В молоко!";
                    break;
                case 11:
                    wasWon = "Хотелось бы!#p Но нет!";
                    break;
                case 12:
                    wasWon = "Ну нет же!";
                    break;
                case 13:
                    wasWon = "Мимо...";
                    break;
                case 14:
                    wasWon = "Вы ошиблись!";
                    break;
                case 15:
                    wasWon = "Промах!";
                    break;
            }
        }
        // Without a prefix the phrase is returned alone; with one, either separator is chosen with
        // equal chance.
        if (suffix != null) {
            if (random.nextInt(2) == 0) {
                return suffix + "#n#p" + wasWon;
            } else {
                return suffix + "#c" + wasWon;
            }
        }
        return wasWon;
    }

    /**
     * Below 10000 maps to item 102, 10000..24999 to 103, 25000..49999 to 76, 50000..99999 to 77,
     * and 100000 and up to 78. The increments only ever stack on 76, since any level at or above
     * 50000 has already passed the 25000 check.
     */
    public static Avatar.ItemDef getLevel(int level) {
        int i = 102;
        if ((level >= 10000) && (level < 25000)) {
            i = 103;
        }
        if (level >= 25000) {
            i = 76;
        }
        if (level >= 50000) {
            i += 1;
        }
        if (level >= 100000) {
            i += 1;
        }
        return Avatar.items[i];
    }

    public static String pickWord(int isGood) {
        if (isGood == 0) {
            // 1 - nextInt(2)*2 gives 1 or -1 with equal chance.
            isGood = 1 - random.nextInt(2) * 2;
        }
        String[] variants;
        // Any value other than 1, including other positives, selects curses.
        if (isGood == 1) {
            variants = exclamations;
        } else {
            variants = curses;
        }
        return variants[random.nextInt(variants.length)];
    }

    private static final String[] currencySuffixes = new String[]{" рублей"," руб"};

    private static final DecimalFormat numberFormat = new DecimalFormat(",###");

    public static String formatAmount(int amount, int currencyType) {
        // The ",###" pattern groups digits by three using the default locale's separator, e.g.
        // 1234567 becomes "1,234,567" in an English locale.
        String amountSuffix = numberFormat.format(amount);

        // A negative currencyType is replaced by 0, 1 or 2 at random.
        if (currencyType < 0) {
            currencyType = random.nextInt(3);
        }

        // 0 adds no suffix; 1 and 2 map to the two entries of currencySuffixes, so callers must
        // pass at most 2.
        if (currencyType > 0) {
            currencyType--;
            amountSuffix += currencySuffixes[currencyType];
        }

        return amountSuffix;
    }

    // Picks a new amount above the given one, rounded down to a step that grows with the amount.
    public static int rollAmount(int level) {
        int digitGroupSize = 1000;
        // Level 0 starts a fresh amount: 100..700 in hundreds two times out of three, otherwise
        // 1000..7000 in thousands.
        if (level == 0) {
            int baseAmount = random.nextInt(7) + 1;
            if (random.nextInt(3) < 2) {
                baseAmount *= 100;
            } else {
                baseAmount *= 1000;
            }

            return baseAmount;
        }

        // Effective tiers: below 2000 the spread is 500% in steps of 100; from 2000 through 5000
        // it ends as 200% in steps of 1000; up to 20000 it is 100%; up to 50000 100% in steps of
        // 5000; up to 100000 50%; above that 30% in steps of 10000.
        int maxPercentDiff = 500;
        if (level > 2000) {
            maxPercentDiff = 300;
        }
        if (level < 2000) {
            digitGroupSize = 100;
        } else {
            maxPercentDiff = 200;
        }

        if (level > 5000) {
            maxPercentDiff = 100;
        }

        if (level > 20000) {
            digitGroupSize = 1000 * 5;
        }

        if (level > 50000) {
            maxPercentDiff = 50;
        }

        if (level > 100000) {
            maxPercentDiff = 30;
            digitGroupSize = 1000 * 10;
        }

        int percentRange = maxPercentDiff / 10;
        int percent = maxPercentDiff - percentRange;
        // The added share runs from maxPercentDiff/10 up to maxPercentDiff-1 percent of level,
        // e.g. 50..499% when maxPercentDiff is 500. The product is taken in int before dividing by
        // 100; above 100000 the factor is at most 29, so it stays in range only up to a level of
        // about 74,000,000.
        int amount = (level * (percentRange + random.nextInt(percent))) / 100;

        if (amount < digitGroupSize) {
            amount = digitGroupSize;
        }

        // Because amount is at least digitGroupSize before level is added, rounding down can never
        // fall back to level: the result is always strictly greater than a positive level.
        // Example: level 30000 with nextInt giving 25 yields 30000*35/100 = 10500, plus 30000 =
        // 40500, rounded down to 5000s = 40000.
        amount += level;
        level = amount / digitGroupSize;
        amount = level * digitGroupSize;

        return amount;
    }

    public interface IntProvider {
        int get2();
    }

    public interface Checker {
        boolean check();
    }
}
