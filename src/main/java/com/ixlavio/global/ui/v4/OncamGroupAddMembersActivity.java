package com.ixlavio.global.ui.v4;

/**
 * Picks the members of a new private group ("creatingnewgroup" extra): the same editor, send
 * action and room events as OncamAddPrivateGroupActivity.
 */
public class OncamGroupAddMembersActivity extends OncamAddPrivateGroupActivity {
}
