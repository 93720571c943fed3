package site.obvoro.finance.bank.boc.api;

import site.obvoro.finance.bank.boc.base.BankResponse;
import site.obvoro.finance.bank.boc.base.BocRequestClient;
import site.obvoro.finance.bank.boc.base.Trncod;

/**
 * 签到交易 (b2e0001): signs the operator in with the password and returns the session token
 * that the other requests carry in their head.
 */
public class SignIn {

    public static class SignInRequest extends BocRequestClient<SignInResponse> {

        public SignInRequest(String host, String terminateId, String trnid, String customerId, String operatorId) {
            // Sign-in carries an empty token, since the token is what it returns.
            super(host, terminateId, trnid, customerId, operatorId, "");
        }

        @Override
        public Trncod getAction() {
            return Trncod.签到交易;
        }

        public SignInRequest setPassword(String password) {
            // The password goes in custpws; null is sent as empty.
            getRq().addElement("custpws").setText(password == null ? "" : password);
            return this;
        }

        @Override
        public SignInResponse decodeResponse() {
            return new SignInResponse(getResponse());
        }
    }

    /**
     * Reply to sign-in; only the head token is read from it.
     */
    public static class SignInResponse extends BankResponse {
        public SignInResponse(String response) {
            super(response);
        }

        /** The token the bank returned in the reply's head (null when the reply has none). */
        public String token() {
            return head() == null ? null : head().token();
        }
    }
}
