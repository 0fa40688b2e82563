/*
 * Keeps the sign-in answer for the whole process and hands out its fields. Passing null to set
 * signs the user out, and every read after that throws.
 */
package bg.market.desktop.api;

import bg.market.desktop.dto.LoginResponse;

import java.util.UUID;

/** The signed-in user; every read throws while nobody is signed in. */
public class AuthSession {

    /**
     * Volatile, so a sign-in made on one thread is seen by reads on any other thread.
     */
    private volatile LoginResponse login;

    public void set(LoginResponse login) {
        this.login = login;
    }

    public UUID userId() {
        return login().userId();
    }

    public String fullName() {
        return login().fullName();
    }

    public String username() {
        return login().username();
    }

    public String role() {
        return login().role();
    }

    private LoginResponse login() {
        // The field is read once into a local, so the null check and the value returned both come
        // from the same answer even if another thread signs out in between.
        LoginResponse now = login;
        if (now == null) throw new IllegalStateException("Няма влязъл потребител.");
        return now;
    }
}
