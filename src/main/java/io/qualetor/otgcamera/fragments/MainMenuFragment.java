package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.OTGPlayActivity;

/** The USB screen's main menu page: when it is the page shown, a camera event opens the camera page. */
public class MainMenuFragment extends OTGPlayActivity.FragmentBase {
}
