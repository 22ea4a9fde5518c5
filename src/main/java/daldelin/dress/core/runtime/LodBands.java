package daldelin.dress.core.runtime;

/**
 * LOD-полосы по дистанции с гистерезисом ({@link #update}) и ранжирование толпы по бюджетам
 * ({@link Crowd}).
 *
 * <p>Гистерезис: тело, уже бывшее в полосе, выходит из неё лишь дальше границы на
 * {@code HYST_*}; новое или давно не обновлённое состояние ({@link #REINIT_GAP_FRAMES})
 * судится по голой границе. {@code sim} возможен только внутри {@code render}.
 */
public final class LodBands {

    /** Гистерезис рендера, блоков. */
    public static final double HYST_RENDER = 2.0;

    /** Гистерезис симуляции, блоков. */
    public static final double HYST_SIM = 2.0;

    /** Гистерезис копий, блоков. */
    public static final double HYST_COPIES = 1.0;

    /** Гистерезис обратной стороны, блоков. */
    public static final double HYST_BACKSIDE = 1.0;

    /** Пропуск кадров, после которого состояние считается свежим (без гистерезиса). */
    public static final long REINIT_GAP_FRAMES = 20;

    /** Предельный возраст переносимого состояния, с. */
    public static final double CARRY_MAX_AGE_SEC = 0.5;

    private LodBands() { }

    /** LOD-состояние одного тела. */
    public static final class State {
        public boolean render;

        public boolean sim;

        public boolean copies;

        public boolean backside;

        /** Входит ли в {@code maxFull} ближайших. */
        public boolean full = true;

        /** Входит ли в {@code maxDressed} ближайших. */
        public boolean dressed = true;

        /** Входит ли в {@code maxShadowed} ближайших. */
        public boolean shadowed = true;

        /** Место в толпе; вне ранжирования — ёмкость толпы. */
        public int rank;

        /** Кадр последнего {@link #update}; {@code -1} — не было. */
        public long frame = -1;

        /** Дистанция; {@code NaN} — неизвестна. */
        public double distance = Double.NaN;
    }

    /**
     * Обновить полосы состояния по дистанции {@code d}; повторный вызов в том же кадре ничего
     * не делает. {@code NaN} выводит из всех полос.
     *
     * @param d          дистанция, блоков
     * @param simD       граница {@link State#sim}, блоков
     * @param renderD    граница {@link State#render}, блоков
     * @param copiesD граница {@link State#copies}, блоков
     * @param backsideD  граница {@link State#backside}, блоков
     * @param frame      номер кадра
     */
    public static void update(State s, double d, double simD, double renderD, double copiesD,
                              double backsideD, long frame) {
        // The first call in a frame wins; later distances in that frame are ignored.
        if (s.frame == frame) return;
        // Свежее: впервые, после долгого пропуска или при откате счётчика кадров.
        boolean fresh = s.frame < 0 || frame - s.frame > REINIT_GAP_FRAMES || frame < s.frame;
        // With renderD 64, a body already inside stays in up to 66, while a fresh body at 65 is
        // out. A gap of 21 frames makes the state fresh.
        s.render = band(s.render, d, renderD, HYST_RENDER, fresh);
        // render must be updated first. sim drops together with render, and re-entry then needs d
        // ≤ simD with no hysteresis.
        s.sim = band(s.sim, d, simD, HYST_SIM, fresh) && s.render;
        s.copies = band(s.copies, d, copiesD, HYST_COPIES, fresh);
        s.backside = band(s.backside, d, backsideD, HYST_BACKSIDE, fresh);
        s.distance = d;
        s.frame = frame;
    }

    /** В полосе ли: бывшим там — граница плюс гистерезис, иначе голая граница; NaN — нет. */
    private static boolean band(boolean was, double d, double limit, double hys, boolean fresh) {
        if (d != d) return false;
        return was && !fresh ? d <= limit + hys : d <= limit;
    }

    /** Толпа ограниченной ёмкости: держит лучших по порядку {@link #after} и раздаёт ранги. */
    public static final class Crowd {
        private final State[] states;
        private final boolean[] self;
        private final double[] distance;
        /** Порядок добавления — последний ключ сортировки. */
        private final int[] seq;
        private final int[] order;
        private int count;
        private int added;

        /**
         * @param capacity ёмкость толпы
         * @throws IllegalArgumentException если ёмкость меньше 1
         */
        public Crowd(int capacity) {
            if (capacity < 1) throw new IllegalArgumentException("ёмкость толпы < 1: " + capacity);
            this.states = new State[capacity];
            this.self = new boolean[capacity];
            this.distance = new double[capacity];
            this.seq = new int[capacity];
            this.order = new int[capacity];
        }

        /** Очистить толпу для нового кадра. */
        public void clear() {
            // Clearing releases the states, and resetting added restarts the order of addition for
            // the frame.
            for (int i = 0; i < count; i++) states[i] = null;
            count = 0;
            added = 0;
        }

        /**
         * Добавить тело. Когда толпа полна, худшее из двух — вытесненное или новое — помечается
         * неранжированным.
         *
         * @param self приоритетное тело: ранжируется раньше всех остальных
         */
        public void add(State s, boolean self) {
            if (s == null) return;
            // Distance is captured now, so update must run before add. Later changes to s.distance
            // do not reorder the crowd.
            double d = s.distance;
            int q = added++;
            if (count < this.states.length) {
                put(count++, s, self, d, q);
                return;
            }
            // Полно: найти худшее место.
            int worst = 0;
            for (int i = 1; i < count; i++) {
                if (after(this.self[i], distance[i], seq[i], this.self[worst], distance[worst], seq[worst])) worst = i;
            }
            // On an exact tie the new body has the larger seq and loses, so earlier additions win.
            if (after(this.self[worst], distance[worst], seq[worst], self, d, q)) {
                unranked(states[worst]);
                put(worst, s, self, d, q);
            } else {
                // Bodies never passed to add keep whatever rank and flags they had.
                unranked(s);
            }
        }

        /**
         * Отсортировать толпу и выставить {@link State#rank}, {@link State#full},
         * {@link State#dressed} и {@link State#shadowed}.
         *
         * @param maxFull     ранг &lt; maxFull — {@code full}
         * @param maxDressed  ранг &lt; maxDressed — {@code dressed}
         * @param maxShadowed ранг &lt; maxShadowed — {@code shadowed}
         */
        public void rank(int maxFull, int maxDressed, int maxShadowed) {
            // Сортировка вставками по индексам.
            for (int i = 0; i < count; i++) {
                int j = i - 1;
                // Insertion sort over indexes. seq values are unique, so the order is total and
                // repeatable.
                while (j >= 0 && after(self[order[j]], distance[order[j]], seq[order[j]], self[i], distance[i], seq[i])) {
                    order[j + 1] = order[j];
                    j--;
                }
                order[j + 1] = i;
            }
            // With maxFull 3, maxDressed 8 and maxShadowed 2: ranks 0–1 get all three, rank 2 gets
            // full and dressed, ranks 3–7 get dressed only.
            for (int r = 0; r < count; r++) {
                State s = states[order[r]];
                s.rank = r;
                s.full = r < maxFull;
                s.dressed = r < maxDressed;
                s.shadowed = r < maxShadowed;
            }
        }

        private void put(int i, State s, boolean self, double d, int q) {
            states[i] = s;
            this.self[i] = self;
            distance[i] = d;
            seq[i] = q;
        }

        /** Тело вне толпы: ранг за её пределами, все бюджеты сняты. */
        private void unranked(State s) {
            // Capacity lies past every in-crowd rank, 0 to capacity − 1.
            s.rank = states.length;
            s.full = false;
            s.dressed = false;
            s.shadowed = false;
        }

        /**
         * Идёт ли {@code a} после {@code b}: сперва по ступени ({@link #tier}), затем по
         * дистанции (кроме NaN), затем по порядку добавления.
         */
        private static boolean after(boolean selfA, double dA, int qA, boolean selfB, double dB, int qB) {
            int ga = tier(selfA, dA);
            int gb = tier(selfB, dB);
            if (ga != gb) return ga > gb;
            // Priority bodies are still compared by distance, even when it is NaN. Double.compare
            // puts NaN after every number.
            if (ga != 2) {
                int c = Double.compare(dA, dB);
                if (c != 0) return c > 0;
            }
            return qA > qB;
        }

        /** Ступень: 0 — приоритетное, 1 — с дистанцией, 2 — дистанция NaN. */
        private static int tier(boolean self, double dist) {
            return self ? 0 : dist == dist ? 1 : 2;
        }
    }
}
