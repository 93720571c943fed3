package site.obvoro.common;

/**
 * What happens to a document that is generated from others: sent for signing, made effective, or
 * left pending because the user may not make it effective.
 */
public enum AutoGenerateStatusEnum {
    送签, 生效, 没有生效权限;

    /**
     * Generated in the background (isAsync) it takes effect at once; otherwise it goes to the
     * workflow when one is enabled, and needs the user's right to make it effective (finish).
     */
    public static AutoGenerateStatusEnum getCreateStatus(boolean isAsync, boolean finish, boolean workFlowEnabled) {
        // Order matters: background generation overrides the workflow, and an enabled workflow
        // overrides the user's right to make documents effective.
        if (isAsync)
            return 生效;
        if (workFlowEnabled)
            return 送签;
        return finish ? 生效 : 没有生效权限;
    }
}
