/*
 * Shows one page of step-by-step instructions, a text plus a picture, chosen by two fragment
 * arguments: "instructionsType" picks the barcode login set or the two-factor setup set, and
 * "instructionStep" picks the page within that set. onCreateView inflates the layout and keeps the
 * text and image views in fields. It then calls one of the two setup methods, which read the step
 * and write the page into those views. Each page uses a larger image when the isTab boolean
 * resource is true.
 */
package com.ixrevio.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class InstructionFragment extends Fragment {

    /**
     * Text and image of the current page, filled by whichever setup method onCreateView picks.
     */
    private TextView mTextInstruction;
    private ImageView mImageInstruction;

    public InstructionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_instruction, container, false);

        // These lookups must come before the branch below, because both setup methods write into
        // these two fields.
        mTextInstruction = (TextView) view.findViewById(R.id.textview_instruction);
        mImageInstruction = (ImageView) view.findViewById(R.id.imageview_instruction);

        // initialize instructions based on which step in the process this is
        if (getArguments().getString("instructionsType", "").equals("barcodeLoginInstructions"))
            setUpBarcodeInstructions();
        else
            setUp2FAInstructions();

        // By now the view already holds the chosen page's text and image.
        return view;
    }

    private void setUpBarcodeInstructions() {

        // Steps are zero-based, so barcode login has pages 0 to 3. getInt returns 0 when the key
        // is absent, so a missing step shows the first page.
        int instructionStep = getArguments().getInt("instructionStep");

        switch (instructionStep) {

            case 0:
                mTextInstruction.setText(getResources().getString(R.string.barcode_login_instruction_1));
                // isTab is read from resources at runtime, so it can differ by device
                // configuration. When it is true the _large drawable is used; for example, step 2
                // on such a device shows barcode_login_instruction_3_large.
                if (getResources().getBoolean(R.bool.isTab))
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.barcode_login_instruction_1_large));
                else
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.barcode_login_instruction_1));
                break;

            case 1:
                mTextInstruction.setText(getResources().getString(R.string.barcode_login_instruction_2));
                if (getResources().getBoolean(R.bool.isTab))
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.barcode_login_instruction_2_large));
                else
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.barcode_login_instruction_2));
                break;

            case 2:
                mTextInstruction.setText(getResources().getString(R.string.barcode_login_instruction_3));
                if (getResources().getBoolean(R.bool.isTab))
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.barcode_login_instruction_3_large));
                else
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.barcode_login_instruction_3));
                break;

            case 3:
                mTextInstruction.setText(getResources().getString(R.string.barcode_login_instruction_4));
                if (getResources().getBoolean(R.bool.isTab))
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.barcode_login_instruction_4_large));
                else
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.barcode_login_instruction_4));
                break;

            // Any other step, such as 4 or -1, sets nothing, so the views keep whatever the
            // fragment_instruction layout gives them.
            default: break;
        }
    }

    /**
     * Two-factor setup has three pages, steps 0 to 2. It is also reached for any instructionsType
     * other than "barcodeLoginInstructions", including a missing one, which is read as "".
     */
    private void setUp2FAInstructions() {

        // The same "instructionStep" key is used for both sets; an absent key reads as 0, the
        // first page.
        int instructionStep = getArguments().getInt("instructionStep");

        switch (instructionStep) {

            case 0:
                mTextInstruction.setText(getResources().getString(R.string.text_authentication_instruction_1));
                if (getResources().getBoolean(R.bool.isTab))
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.two_factor_setup_instruction_1_large));
                else
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.two_factor_setup_instruction_1));
                break;

            case 1:
                mTextInstruction.setText(getResources().getString(R.string.text_authentication_instruction_2));
                if (getResources().getBoolean(R.bool.isTab))
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.two_factor_setup_instruction_2_large));
                else
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.two_factor_setup_instruction_2));
                break;

            case 2:
                mTextInstruction.setText(getResources().getString(R.string.text_authentication_instruction_3));
                if (getResources().getBoolean(R.bool.isTab))
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.two_factor_setup_instruction_3_large));
                else
                    mImageInstruction.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.two_factor_setup_instruction_3));
                break;

            // Step 3 or higher sets nothing here, and the inflated layout's own text and image
            // stay visible.
            default: break;
        }
    }
}
