package site.obvoro.common.ui;

import cn.cerc.mis.core.AbstractForm;

/**
 * The base of every screen of the program. A screen builds its page in {@link #execute()} and in
 * its other public actions; the session, request, response, client and action dispatch come from
 * {@link AbstractForm}.
 */
public abstract class CustomForm extends AbstractForm {

}
