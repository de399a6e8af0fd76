[playlist]
NumberOfEntries=2
File1=stream1.wav
Title1=Shoutcastradio_1580736751_04787d6533 Stream 1
Length1=-1
File2=stream2.wav
Title2=Shoutcastradio_1580736751_04787d6533 Stream 2
Length2=-1
Version=2
