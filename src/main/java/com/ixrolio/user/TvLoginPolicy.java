/*
 * Static rules for a TV sign-in screen that shows a QR code for a phone to scan, either through
 * the app or through Telegram. The caller keeps the current phase and method as ints and asks
 * these methods for text, tone, the next phase and the expiry delay. A request moves the screen
 * from IDLE to REQUESTING, afterStart turns it into SHOWN or FAILED, a device-limit refusal gives
 * LIMIT, and afterExpiry decides between a new request and EXPIRED once a code's time runs out.
 */
package com.ixrolio.user;

/**
 * Чистые правила TV-flow входа. UI хранит только фазу и цикл обновления.
 */
final class TvLoginPolicy {
    static final int METHOD_TELEGRAM = 0;
    static final int METHOD_APP = 1;

    static final int IDLE = 0;
    static final int REQUESTING = 1;
    static final int SHOWN = 2;
    static final int EXPIRED = 3;
    static final int FAILED = 4;
    static final int LIMIT = 5;

    static final int TONE_MUTED = 0;
    static final int TONE_WARN = 1;
    static final int TONE_ERROR = 2;

    /** Серверный код лимита устройств. */
    static final String DEVICE_LIMIT_CODE = "device_limit_reached";

    static final int POLL_INTERVAL_MS = 2000;
    /**
     * Subtracted from the effective TTL in expiryDelayMs, so the delay ends this many seconds
     * before the code's lifetime does.
     */
    static final int EXPIRY_MARGIN_SEC = 5;
    /** TTL кодов: приложение 5, Telegram 10 минут. */
    static final int APP_TTL_SEC = 300;
    static final int TELEGRAM_TTL_SEC = 600;
    /** Нижняя граница TTL, отданного сервером. */
    static final int MIN_TTL_SEC = 30;
    /**
     * afterExpiry stops re-requesting and returns EXPIRED once autoRefreshCount reaches this
     * value.
     */
    static final int AUTO_REFRESH_LIMIT = 2;

    static final String HEADING = "Вход с телефона";
    static final String REFRESH_LABEL = "Обновить код";
    private static final String SLOT_WAIT = "Получаем код…";
    private static final String SLOT_EXPIRED = "Код истёк";
    private static final String SLOT_FAILED = "Нет связи";
    private static final String SLOT_LIMIT = "Лимит устройств";
    private static final String STATUS_WAIT = "Запрашиваем код…";
    private static final String STATUS_EXPIRED = "Срок кода истёк. Нажмите «Обновить код».";
    private static final String STATUS_FAILED = "Не удалось получить код. Проверьте интернет на телевизоре или повторите позже — «Обновить код».";
    private static final String STATUS_LIMIT = "На аккаунте занят лимит устройств. Отключите одно в приложении на телефоне и нажмите «Обновить код».";

    private TvLoginPolicy() {
    }

    static int defaultMethod() {
        return METHOD_APP;
    }

    static int otherMethod(int method) {
        return method == METHOD_APP ? METHOD_TELEGRAM : METHOD_APP;
    }

    /**
     * IDLE, REQUESTING and any unknown value fall to the waiting text; SHOWN gives an empty slot
     * text.
     */
    static String slotText(int phase) {
        switch (phase) {
            case SHOWN:
                return "";
            case EXPIRED:
                return SLOT_EXPIRED;
            case FAILED:
                return SLOT_FAILED;
            case LIMIT:
                return SLOT_LIMIT;
            default:
                return SLOT_WAIT;
        }
    }

    static String caption(int method) {
        return method == METHOD_APP
                ? CAPTION_APP
                : CAPTION_TELEGRAM;
    }

    static String qrContent(int method, String qrUrl) {
        String payload = TvHandoffPolicy.payload(qrUrl);
        if (!TvHandoffPolicy.qrFits(payload)) {
            return "";
        }
        String required = method == METHOD_APP ? "ixrolio://pair/" : "https://";
        return payload.startsWith(required) && payload.length() != required.length() ? payload : "";
    }

    static String status(int phase, int method) {
        switch (phase) {
            case REQUESTING:
                return STATUS_WAIT;
            case SHOWN:
                return method == METHOD_APP
                        ? STATUS_SHOWN_APP
                        : STATUS_SHOWN_TELEGRAM;
            case EXPIRED:
                return STATUS_EXPIRED;
            case LIMIT:
                return STATUS_LIMIT;
            case FAILED:
                return STATUS_FAILED;
            default:
                return STATUS_WAIT;
        }
    }

    private static final String STATUS_SHOWN_APP = "Код действует 5 минут и обновится сам.";
    private static final String STATUS_SHOWN_TELEGRAM = "Код действует 10 минут и обновится сам.";

    private static final String CAPTION_APP = "Откройте OrbitaVPN на телефоне, где вы уже вошли: Аккаунт → Устройства → сканер. Или мини-приложение OrbitaVPN в Telegram → «Сканировать QR-код».";

    private static final String CAPTION_TELEGRAM = "Наведите камеру телефона на код — откроется бот OrbitaVPN в Telegram. Нажмите «Start», и телевизор войдёт сам.";
    static String switchLabel(int method) {
        return method == METHOD_APP
                ? "Через Telegram"

                : "Через приложение OrbitaVPN";
    }
    static String newUserHint(int method) {
        return method == METHOD_APP
                ? "Ещё нет аккаунта? Войдите через Telegram."
                : "";
    }

    /**
     * A SHOWN or REQUESTING phase with no code falls back to IDLE, so startsOnShow can begin a new
     * request; EXPIRED, FAILED and LIMIT are kept until the user refreshes.
     */
    static int phaseOnShow(int phase, boolean hasCode) {
        return (phase == SHOWN || phase == REQUESTING) && !hasCode ? IDLE : phase;
    }

    static boolean startsOnShow(int phase, boolean onScreen, boolean busy) {
        return phase == IDLE && onScreen && !busy;
    }

    static boolean active(boolean onScreen, boolean busy) {
        return onScreen && !busy;
    }

    /**
     * An inactive lifecycle ends the flow in every phase, and REQUESTING always stays alive. SHOWN
     * survives only when paused for the app method, or when flowKept for Telegram; every other
     * phase returns false.
     */
    static boolean flowAlive(int phase, int method, boolean lifecycleActive,
                               boolean flowKept, boolean paused) {
        if (!lifecycleActive) {
            return false;
        }
        if (phase == REQUESTING) {
            return true;
        }
        return phase == SHOWN && (method == METHOD_APP ? paused : flowKept);
    }

    static boolean keepsScreenOn(int phase) {
        return phase == SHOWN;
    }

    /**
     * For SHOWN and REQUESTING a redraw is needed when there is no screen, for IDLE when it is not
     * ready; EXPIRED, FAILED and LIMIT never need one.
     */
    static boolean needsRedraw(int phase, boolean hasScreen, boolean ready) {
        return phase == SHOWN || phase == REQUESTING ? !hasScreen
                : phase == IDLE && !ready;
    }

    /**
     * Any phase except IDLE is cancelled on leave unless the flow is kept.
     */
    static boolean cancelsOnLeave(int phase, boolean flowKept) {
        return !flowKept && phase != IDLE;
    }

    /**
     * SHOWN needs both a non-empty token and a QR that qrContent accepts; a null token or a
     * rejected URL gives FAILED.
     */
    static int afterStart(int method, String requestToken, String qrUrl) {
        return requestToken != null && !requestToken.isEmpty()
                        && !qrContent(method, qrUrl).isEmpty()
                ? SHOWN
                : FAILED;
    }

    /**
     * Only a cancelled registration with the device-limit reason stops the flow;
     * afterRegisterFailure maps every other reason to SHOWN, so the code stays up.
     */
    static boolean stopsOnRegisterRefusal(boolean cancelled, String reason) {
        return cancelled && afterRegisterFailure(reason) == LIMIT;
    }

    static int afterRegisterFailure(String reason) {
        return DEVICE_LIMIT_CODE.equals(reason) ? LIMIT : SHOWN;
    }

    /**
     * Without a retry the phase returns to IDLE. Example: count 1 and not paused gives REQUESTING,
     * while count 2 or a paused screen gives EXPIRED.
     */
    static int afterExpiry(boolean hasRetry, int autoRefreshCount, boolean paused) {
        if (!hasRetry) {
            return IDLE;
        }
        return autoRefreshCount >= AUTO_REFRESH_LIMIT || paused
                ? EXPIRED : REQUESTING;
    }

    /**
     * A positive server TTL is capped at the method's fallback and raised to MIN_TTL_SEC; zero or
     * negative uses the fallback. App, ttl 0: 300 s, giving 295000 ms. Telegram, ttl 900: 600 s,
     * giving 595000 ms. ttl 10: 30 s, giving 25000 ms.
     */
    static long expiryDelayMs(int method, int ttlSec) {
        int fallback = method == METHOD_APP ? APP_TTL_SEC : TELEGRAM_TTL_SEC;
        int effectiveTtl = ttlSec > 0
                ? Math.max(MIN_TTL_SEC, Math.min(ttlSec, fallback))
                : fallback;
        return (long) (effectiveTtl - EXPIRY_MARGIN_SEC) * 1000L;
    }

    /**
     * LIMIT and FAILED are errors, EXPIRED is a warning, and the rest are muted.
     */
    static int tone(int phase) {
        if (phase == LIMIT || phase == FAILED) return TONE_ERROR;
        return phase == EXPIRED ? TONE_WARN : TONE_MUTED;
    }

    /**
     * 300 attempts spaced POLL_INTERVAL_MS apart span 600 s, the Telegram TTL.
     */
    static int telegramPollAttempts(boolean telegram, int appAttempts) {
        return telegram ? 300 : appAttempts;
    }
}
